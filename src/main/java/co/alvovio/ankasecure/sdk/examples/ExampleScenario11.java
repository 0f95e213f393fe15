/*
 * Runs one end-to-end demo against the AnkaSecure SDK: it loads a properties file, recovers the
 * client id and secret stored there in encrypted form, and authenticates. It then generates a
 * Dilithium5 key, signs a small text file, exports the key as JSON and verifies the signature.
 * main calls loadProperties, authenticate and runScenarioFlow in that order, each needing the
 * previous result. Credentials are opened by deriving an AES key from the stored uuid and hex salt
 * with PBKDF2, then decrypting each AES-GCM value. Setup failures exit with code 1, while SDK
 * errors in the flow are only printed.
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
 * ExampleScenario11 demonstrates:
 *  1) Generating a Dilithium-5 key
 *  2) Non-streaming sign => signFile(...)
 *  3) Exporting the key data to JSON
 *  4) Non-streaming verify => verifySignature(...)
 */
public class ExampleScenario11 {

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 11 START =====");
        System.out.println("Purpose: Demonstrates Dilithium5 key generation, non-streaming sign, and verify.");

        // Properties must be loaded first, because authenticate both reads the encrypted
        // credentials from them and hands them to the SDK constructor.
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);

        // authenticate either returns an SDK that has already authenticated or ends the process,
        // so the flow never runs unauthenticated.
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 11 END =====");
    }

    /**
     * Load properties from local file, system property, or resource.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        // Lookup order is cli.properties in the working directory, then the file named by the
        // cli.config system property, then /cli.properties on the classpath. Only the first source
        // that exists is loaded, and a read error in any of them exits with code 1.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 11: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 11: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            // Check system property
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                // A cli.config path that names no existing file falls through to the classpath
                // resource instead of failing.
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 11: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 11: Error loading properties from system property: " + e.getMessage());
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

    private static void loadFromResource(Properties props) {
        try (InputStream input = ExampleScenario11.class.getResourceAsStream("/cli.properties")) {
            // getResourceAsStream returns null when the resource is absent; exiting here keeps
            // props.load from ever receiving null.
            if (input == null) {
                System.err.println("SCENARIO 11: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 11: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 11: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Decrypt & authenticate with the server.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        // Only client.uuid, clientIdEnc and clientSecretEnc are checked, and blank counts as
        // missing. A missing client.salt passes this check and surfaces later as a derivation
        // error caught below.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 11: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try {
            // One derived key opens both the id and the secret, so both must have been encrypted
            // under the same uuid and salt pair.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 11: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // The compiler treats System.exit as an ordinary call, so this return is what leaves
            // clientId and clientSecret definitely assigned after the try.
            return null;
        }

        // The SDK is built from the same properties, and authenticateApplication must succeed
        // before any key operation; an SDK exception here exits with code 1.
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 11: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 11: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        return uuid != null && !uuid.isBlank()
            && encId != null && !encId.isBlank()
            && encSec != null && !encSec.isBlank();
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // PBKDF2-HMAC-SHA256 runs 150000 iterations over the uuid characters with the decoded
            // salt and yields 256 bits. getEncoded therefore returns 32 bytes, making the key in
            // decryptValue AES-256. Any failure, such as a null uuid or salt, is rethrown
            // unchecked.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 11: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // Null or blank input decrypts to an empty string rather than failing.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The decoded bytes are a 12-byte GCM nonce followed by ciphertext ending in a 16-byte
            // (128-bit) tag. For a 5-byte id that is 12 + 5 + 16 = 33 bytes, or 44 Base64
            // characters.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            // doFinal checks the tag, so a wrong key or altered value throws here and is rethrown
            // as a RuntimeException.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 11: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Two hex digits make one byte, so the string is expected to have even length. For
        // example, "0aff" gives 4 / 2 = 2 bytes: (0 << 4) + 10 = 10, then (15 << 4) + 15 = 255,
        // stored as (byte) -1.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Actual scenario logic: create doc, generate Dilithium5, sign, export key data, verify.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // 1) Create doc11.txt
        File docFile = new File("doc11.txt");
        // FileWriter truncates any existing doc11.txt, so each run signs exactly this line. A
        // write failure exits because every later step reads this file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(docFile))) {
            writer.write("Scenario11: Non-streaming sign/verify with Dilithium5 (utilitarian).");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 11: Could not create doc11.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 11: Document created successfully: " + docFile.getAbsolutePath());

        try {
            // 2) Generate Dilithium-5 key
            String kid = "scenario11Dil5_" + System.currentTimeMillis();
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("Dilithium");
            spec.setAlg("Dilithium5");

            sdk.generateKey(spec);
            System.out.println("SCENARIO 11: Generated Dilithium5 key, kid=" + kid);

            // 3) Sign doc11.txt => doc11.sig
            File signatureFile = new File("doc11.sig");
            // The signature is written to doc11.sig with the key just generated; the same document
            // and signature paths go to verifySignature below.
            sdk.signFile(kid, docFile.getAbsolutePath(), signatureFile.getAbsolutePath());
            System.out.println("SCENARIO 11: Signed file -> " + signatureFile.getAbsolutePath());

            // 4) Export key data => JSON
            File exportedKeyData = new File("scenario11_keydata.json");
            // Export runs between signing and verifying and only writes the JSON file;
            // verification below still looks the key up by kid.
            sdk.exportKey(kid, exportedKeyData.getAbsolutePath());
            System.out.println("SCENARIO 11: Exported key data (JSON) -> " + exportedKeyData.getAbsolutePath());

            // 5) Verify signature => uses kid, doc11.txt, doc11.sig
            boolean isValid = sdk.verifySignature(kid, docFile.getAbsolutePath(), signatureFile.getAbsolutePath());
            System.out.println("SCENARIO 11: Signature valid? " + isValid);

            if (!isValid) {
                System.err.println("SCENARIO 11: Signature verification failed!");
            } else {
                System.out.println("SCENARIO 11: Success! Signature verified correctly.");
            }

        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 11: SDK error => HTTP code=" + ex.getStatusCode() 
                + ", Message=" + ex.getMessage());
            System.err.println("SCENARIO 11: Response Body: " + ex.getResponseBody());
        } catch (RuntimeException ioEx) {
            System.err.println("SCENARIO 11: File I/O error => " + ioEx.getMessage());
        }
    }
}
