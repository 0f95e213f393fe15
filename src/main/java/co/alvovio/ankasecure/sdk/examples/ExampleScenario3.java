/*
 * Runs a command-line round trip with the SDK. It authenticates from encrypted credentials in
 * cli.properties, generates a symmetric key, encrypts a small file, decrypts it back, and compares
 * the two texts. Properties come from the first source found: the working directory, the
 * cli.config system property, or the classpath. The client id and secret are decrypted with
 * AES-GCM under a key that PBKDF2 derives from the stored uuid and hex salt. Every step depends on
 * the file or key made by the one before it, so main and runScenarioFlow run them strictly in
 * sequence. Setup failures exit with code 1, while SDK and I/O errors in the round trip are
 * printed and the run ends normally.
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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ExampleScenario3 {

    /**
     * Ordering matters: authenticate needs the loaded properties, and runScenarioFlow needs the
     * authenticated SDK. Both helpers exit the process rather than return a failure.
     */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 3 START =====");
        System.out.println("Purpose: Demonstrates generating a symmetric AES-256 key and performing streaming encrypt/decrypt.");

        // 1) Load properties
        Properties props = loadProperties();

        // 2) Decrypt credentials and authenticate the SDK
        AnkaSecureSdk sdk = authenticate(props);

        // 3) Run the main flow of the scenario
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 3 END =====");
    }

    // Load properties from local file, system property path, or classpath resource
    private static Properties loadProperties() {
        // The returned Properties may have been filled from only one source; values are never
        // merged across the three locations.
        Properties props = new Properties();
        File localFile = new File("cli.properties");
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
                // A relative cli.config path is also resolved against the working directory.
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("Error loading properties from system property: " + e.getMessage());
                        System.exit(1);
                    }
                } else {
                    // A missing file at the cli.config path falls back to the classpath without
                    // any message.
                    loadFromResource(props);
                }
            } else {
                loadFromResource(props);
            }
        }
        return props;
    }

    private static void loadFromResource(Properties props) {
        // With the leading slash, the resource is found at the classpath root regardless of this
        // class's package.
        try (InputStream input = ExampleScenario3.class.getResourceAsStream("/cli.properties")) {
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

    // Decrypt credentials and authenticate SDK
    private static AnkaSecureSdk authenticate(Properties props) {
        // Only the uuid and the two encrypted values are checked; the salt is assumed present and
        // a missing one fails during derivation.
        if (!isCliInitialized(props)) {
            System.err.println("ERROR: The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }
        String uuid  = props.getProperty("client.uuid");
        String salt  = props.getProperty("client.salt");
        String encClientId     = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try {
            // Derivation runs 150000 PBKDF2 rounds, which is the slow step of startup, so it is
            // done once and the key is shared by both decryptions.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId     = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Unreachable at runtime, but the return is required for definite assignment of the
            // two credential variables.
            return null;
        }

        // Built only after both credentials decrypt, so construction is skipped whenever the
        // stored values cannot be recovered.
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

    private static boolean isCliInitialized(Properties props) {
        String uuid  = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec= props.getProperty("clientSecretEnc");
        // Each value must be non-null and contain at least one non-whitespace character.
        return (uuid != null && !uuid.isBlank()
                && encId != null && !encId.isBlank()
                && encSec != null && !encSec.isBlank());
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // Password is the uuid's characters, salt is the decoded hex, and the output is 256
            // bits, so getEncoded yields 32 bytes for AES-256.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // Blank input gives an empty string instead of an exception, though authenticate never
        // passes blank values.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The first 12 bytes are taken as the GCM nonce and the remainder as ciphertext plus
            // tag, matching the layout the encrypting side must produce.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // doFinal verifies the 16-byte tag before returning any plaintext, so a wrong key or
            // altered bytes throws rather than yielding garbage.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Output length is half the character count, for example 32 hex characters give a 16-byte
        // salt.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair becomes high*16+low; "7f" gives 7*16+15 = 127.
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }


    /**
     * Main logic of the scenario:
     *  1) Create a file plain3.txt
     *  2) Generate "scenario3SymKey_..." with AES-256
     *  3) Encrypt that file to enc3.bin (streaming)
     *  4) Decrypt enc3.bin to dec3.txt (streaming)
     *  5) Compare originally created plain3.txt with dec3.txt to verify decryption
     *  6) Print Success/Failure
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // The timestamp suffix makes the kid new on each run, so generateKey is not asked to
        // recreate an existing id.
        String kid = "scenario3SymKey_" + System.currentTimeMillis();

        // 1) Create a small plain3.txt
        File plainFile = new File("plain3.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            // No trailing newline is written, and the later comparison covers the whole file, so
            // the decrypted text must match byte for byte after decoding.
            writer.write("Hello scenario3 - symmetric streaming encryption test!");
        } catch (IOException ioEx) {
            System.err.println("Unable to create plain3.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("Plaintext file created: " + plainFile.getAbsolutePath());

        try {
            // 2) Generate a symmetric AES-256 key
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            // The key type "oct" is the JWK value for a symmetric key, paired here with the
            // AES-256 algorithm name.
            spec.setKty("oct");
            spec.setAlg("AES-256");
            sdk.generateKey(spec);
            System.out.println("Symmetric AES-256 key generated successfully. Key ID: " + kid);

            // 3) Encrypt plain3.txt => enc3.bin
            File encFile = new File("enc3.bin");
            // Absolute paths are passed so the SDK reads and writes the same files this method
            // created, whatever its own working directory is.
            sdk.encryptFileStream(kid, plainFile.getAbsolutePath(), encFile.getAbsolutePath());
            System.out.println("File encrypted successfully. Encrypted file: " + encFile.getAbsolutePath());

            // 4) Decrypt enc3.bin => dec3.txt
            File decFile = new File("dec3.txt");
            // Decryption uses the same kid, so it only succeeds with the key generated earlier in
            // this run.
            sdk.decryptFileStream(kid, encFile.getAbsolutePath(), decFile.getAbsolutePath());
            System.out.println("File decrypted successfully. Decrypted file: " + decFile.getAbsolutePath());

            // 5) Compare original plain3.txt with dec3.txt
            String original = Files.readString(plainFile.toPath());
            String decrypted = Files.readString(decFile.toPath());
            // String equality compares full content, so any difference, including extra or missing
            // characters at the end, counts as a mismatch.
            if (!original.equals(decrypted)) {
                System.err.println("Error: Decrypted content does NOT match the original!");
            } else {
                System.out.println("Success: Decrypted content matches the original.");
            }

        } catch (AnkaSecureSdkException ex) {
            // The status code is printed with the message; like the I/O catch, this ends the flow
            // without exiting, so main still prints the end banner.
            System.err.println("SDK error (HTTP " + ex.getStatusCode() + "): " + ex.getMessage());
        } catch (IOException ioEx) {
            System.err.println("File I/O error: " + ioEx.getMessage());
        }
    }
}
