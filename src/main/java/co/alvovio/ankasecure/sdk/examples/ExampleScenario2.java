/*
 * Runs a command-line demonstration of the SDK. It loads cli.properties, recovers the client id
 * and secret from their encrypted form, authenticates, and then signs and verifies a file with a
 * newly generated RSA key. The credentials are recovered by deriving an AES key with PBKDF2 from
 * the stored uuid and hex salt. That key then AES-GCM decrypts each Base64 value, whose first 12
 * bytes are the nonce. The steps in main must run in this order, because each one needs the
 * previous result. Setup failures end the process with exit code 1, while SDK errors during
 * signing or verification are only printed.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Has no fields, and every helper is static and takes its inputs as parameters, so no state is
 * carried between calls.
 */
public class ExampleScenario2 {

    /**
     * Neither helper returns on failure, because each calls System.exit(1), so runScenarioFlow
     * only ever receives an authenticated SDK.
     */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 2 START =====");
        System.out.println("Purpose: Demonstrates generating an RSA-2048 key, signing a file in streaming mode, optionally exporting the key, and verifying in streaming mode.");

        // 1) Load properties
        Properties props = loadProperties();

        // 2) Decrypt credentials and authenticate the SDK
        AnkaSecureSdk sdk = authenticate(props);

        // 3) Run the main flow of the scenario
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 2 END =====");
    }

    // Load properties from a local file, system property, or classpath
    private static Properties loadProperties() {
        // Sources are tried in a fixed precedence and only one is read: the working-directory
        // file, then the cli.config path, then the classpath resource.
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        // The relative name resolves against the process working directory, so the result depends
        // on where the program is launched.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                // A cli.config value that points to a missing file is not an error; it quietly
                // falls through to the classpath resource.
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("Error loading properties from system property: " + e.getMessage());
                        System.exit(1);
                    }
                } else {
                    loadFromResource(props);
                }
            } else {
                loadFromResource(props);
            }
        }
        return props;
    }

    // Helper: load from classpath resource
    private static void loadFromResource(Properties props) {
        // The leading slash makes the lookup start at the classpath root rather than at this
        // class's package.
        try (InputStream input = ExampleScenario2.class.getResourceAsStream("/cli.properties")) {
            // The exit inside the try means props.load is never reached with a null stream.
            if (input == null) {
                System.err.println("Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    // Decrypt the credentials and authenticate the SDK
    private static AnkaSecureSdk authenticate(Properties props) {
        // The salt is not among the checked keys, so a missing salt only shows up later as an
        // exception from deriveKey, which is caught below.
        if (!isCliInitialized(props)) {
            System.err.println("ERROR: The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }
        String uuid    = props.getProperty("client.uuid");
        String salt    = props.getProperty("client.salt");
        String encClientId     = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try {
            // One derived key decrypts both values, so both must have been encrypted under the
            // same uuid and salt.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId     = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // System.exit does not return, but the compiler cannot know that, so this return keeps
            // clientId and clientSecret definitely assigned after the catch.
            return null;
        }

        // The client is built only after both values decrypt, so a wrong key or a damaged property
        // never reaches authentication.
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    // Check if CLI is initialized with properties
    private static boolean isCliInitialized(Properties props) {
        String uuid  = props.getProperty("client.uuid");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");
        // isBlank rejects empty and whitespace-only values as well as missing ones.
        return (uuid != null && !uuid.isBlank()
                && encClientId != null && !encClientId.isBlank()
                && encClientSecret != null && !encClientSecret.isBlank());
    }

    // Derive the key from the UUID and salt using PBKDF2
    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // 150000 PBKDF2 iterations with a 256-bit output give a 32-byte key, the size AES-256
            // needs; these values must match the ones used when the properties were encrypted.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Any failure is wrapped here, including a null uuid, a null salt, or a hex string of
            // odd length.
            throw new RuntimeException("Key derivation failed: " + e.getMessage(), e);
        }
    }

    // Decrypt a Base64-encoded value using AES-GCM
    private static String decryptValue(String base64Cipher, byte[] key) {
        // This branch cannot be reached through authenticate, because isCliInitialized already
        // rejects blank values.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The decoded bytes are laid out as a 12-byte nonce followed by the ciphertext with
            // its GCM tag; input shorter than 12 bytes makes the second copy throw.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length tells doFinal to treat the last 16 bytes as the
            // authentication tag and check them.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // A wrong derived key or altered ciphertext fails the tag check, and that failure is
            // rethrown below as a RuntimeException.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt: " + e.getMessage(), e);
        }
    }

    // Convert a hex string to a byte array
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Two hex characters make one byte, so "0aff" gives a 2-byte array; an odd length makes
        // charAt(i + 1) throw on the last pair.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High nibble shifted left, then the low nibble added: "0a" gives 0*16+10 = 10, and
            // "ff" gives 15*16+15 = 255, which the byte cast stores as -1.
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Main logic of the scenario:
     *  1) Create a small doc2.txt
     *  2) Generate RSA-2048 key
     *  3) Sign doc2.txt in streaming mode
     *  4) Verify doc2.txt + doc2.sig in streaming mode
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // The millisecond timestamp gives each run a fresh key id, so repeated runs do not reuse
        // or collide with an earlier key unless they start in the same millisecond.
        String kid = "scenario2AsymKey_" + System.currentTimeMillis();

        // 1) Create a small doc2.txt
        File plainFile = new File("doc2.txt");
        // FileWriter truncates any existing doc2.txt, so each run signs exactly this one line.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            writer.write("Scenario2 data to be signed (streaming).\n");
        } catch (IOException ioEx) {
            System.err.println("Unable to create doc2.txt: " + ioEx.getMessage());
            // Exiting here means no key is generated when the input file cannot be written.
            System.exit(1);
        }
        System.out.println("Document created successfully: " + plainFile.getAbsolutePath());

        try {
            // 2) Generate RSA-2048 key
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("RSA");
            spec.setAlg("RSA-2048");
            // The key must exist before signing, because signFileStream and verifySignatureStream
            // look it up by the same kid.
            sdk.generateKey(spec);
            System.out.println("RSA key generated successfully for key id: " + kid);

            // 3) Sign doc2.txt in streaming mode
            File signatureFile = new File("doc2.sig");
            sdk.signFileStream(kid, plainFile.getAbsolutePath(), signatureFile.getAbsolutePath());
            System.out.println("File signed successfully. Signature file: " + signatureFile.getAbsolutePath());

            // 4) Verify doc2.txt + doc2.sig in streaming mode
            boolean valid = sdk.verifySignatureStream(kid, plainFile.getAbsolutePath(), signatureFile.getAbsolutePath());
            // A mismatch returns false and is reported as a normal outcome, unlike SDK failures,
            // which arrive as exceptions.
            if (valid) {
                System.out.println("Signature verified successfully.");
            } else {
                System.out.println("Signature verification failed.");
            }

        } catch (AnkaSecureSdkException ex) {
            // A failure at any step skips the remaining steps, but the process does not exit, so
            // main still prints the end banner.
            System.err.println("SDK error: " + ex.getMessage());
        }
    }
}
