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
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This example demonstrates (non-utilitarian):
 * - CLI initialization check and authentication using properties.
 * - Generation of a post-quantum ML-KEM-512 key.
 * - Exporting key data to JSON.
 * - Encrypting and decrypting a file using the streaming endpoint.
 * - Verifying that decrypted content matches the original plaintext.
 */
public class ExampleScenario1 {

    /**
     * Each step exits the process on failure, so authenticate only runs with loaded properties and
     * runScenarioFlow only with an authenticated SDK.
     */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 1 START =====");
        System.out.println("Initializing flow with post-quantum key generation and streaming operations.");

        // 1) Load CLI properties.
        Properties props = loadProperties();

        // 2) Authenticate using encrypted credentials.
        AnkaSecureSdk sdk = authenticate(props);

        // 3) Execute the full scenario flow.
        runScenarioFlow(sdk, props);

        System.out.println("===== SCENARIO 1 END =====");
    }

    /**
     * Loads the CLI properties from a file.
     * It first attempts to load from a local file; if not found, it checks for a system property; otherwise,
     * it falls back to the default resource.
     */
    private static Properties loadProperties() {
        // Precedence is cli.properties in the working directory, then the file named by
        // -Dcli.config, then /cli.properties on the classpath. A cli.config path that does not
        // exist falls back to the classpath with no message. Read errors exit with status 1.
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
                    loadFromResource(props);
                }
            } else {
                loadFromResource(props);
            }
        }
        return props;
    }

    private static void loadFromResource(Properties props) {
        try (InputStream input = ExampleScenario1.class.getResourceAsStream("/cli.properties")) {
            // System.exit does not return, so props.load never sees a null stream.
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

    /**
     * Authenticates the SDK with encrypted credentials.
     * Checks whether the CLI has been initialized and then decrypts the credentials before authenticating.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        // client.salt is not part of this check. If it is missing, hexToBytes fails inside
        // deriveKey and the generic catch below exits.
        if (!isCliInitialized(props)) {
            System.err.println("ERROR: The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        try {
            // One derived key decrypts both values, so the 150000-iteration derivation runs only
            // once.
            byte[] derivedKey = deriveKey(uuid, salt);
            String clientId = decryptValue(encClientId, derivedKey);
            String clientSecret = decryptValue(encClientSecret, derivedKey);
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("Failed to authenticate. HTTP code=" + ex.getStatusCode()
                    + ", response=" + ex.getResponseBody());
            System.exit(1);
        } catch (Exception e) {
            System.err.println("Error during decryption or authentication: " + e.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    /**
     * Checks whether the CLI has been initialized by verifying the presence of encrypted credentials.
     */
    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");
        // Blank values count as missing, the same as absent keys.
        return (uuid != null && !uuid.isBlank())
                && (encClientId != null && !encClientId.isBlank())
                && (encClientSecret != null && !encClientSecret.isBlank());
    }

    /**
     * Derives a 256-bit key using PBKDF2 from the provided UUID (password) and a salt (in hex).
     */
    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // The iteration count, output length and algorithm must match those used when the
            // values were encrypted. Any change yields a different key, and decryption then fails
            // its GCM tag check. 256 bits gives 32 bytes, which is an AES-256 key.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("Key derivation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts a Base64-encoded value (prefixed with a 12-byte IV) using AES/GCM.
     */
    private static String decryptValue(String base64CipherText, byte[] key) {
        if (base64CipherText == null || base64CipherText.isBlank()) {
            // This is never reached from authenticate, because isCliInitialized already rejects
            // blank encrypted values.
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64CipherText);
            // The layout is a 12-byte IV followed by ciphertext with the 16-byte tag at its end.
            // For example, a 60-byte decode gives 12 IV bytes and 48 bytes, of which 32 are
            // plaintext. Fewer than 12 decoded bytes make the second copyOfRange throw.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // doFinal checks the tag, so a wrong key or altered data throws instead of returning
            // bytes.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a hexadecimal string to a byte array.
     */
    private static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte: "0aff" gives {0x0A, (byte) 0xFF}. An odd-length string
        // throws on the last charAt(i + 1).
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Executes the full scenario flow:
     * 1. Creates a plaintext file.
     * 2. Generates an ML-KEM-512 key via the SDK.
     * 3. Exports the key data as JSON.
     * 4. Encrypts and decrypts the file using streaming endpoints.
     * 5. Verifies that the decrypted content matches the original.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk, Properties props) {
        // Generate a unique key id for this scenario.
        String kid = "scenario1AsymKey_" + System.currentTimeMillis();
        // These are fixed names in the working directory and are overwritten on every run.
        File plainFile = new File("plain1.txt");
        File encryptedFile = new File("enc1.bin");
        File decryptedFile = new File("dec1.txt");
        File exportedJson = new File("scenario1_keydata.json");

        try {
            // 1) Create a plaintext file with some sample content.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
                writer.write("Hello scenario1 - streaming encryption test!");
            }
            System.out.println("Plaintext file created: " + plainFile.getAbsolutePath());

            // 2) Generate a post-quantum ML-KEM-512 key.
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("ML-KEM");
            spec.setAlg("ML-KEM-512");
            // The key must exist before export, encrypt and decrypt, since all three refer to it
            // by kid.
            sdk.generateKey(spec);
            System.out.println("Key generation successful for key id: " + kid);

            // 3) Export the key data as JSON.
            sdk.exportKey(kid, exportedJson.getAbsolutePath());
            System.out.println("Key exported successfully to: " + exportedJson.getAbsolutePath());

            // 4) Encrypt the file using streaming endpoint.
            sdk.encryptFileStream(kid, plainFile.getAbsolutePath(), encryptedFile.getAbsolutePath());
            System.out.println("File encryption successful. Encrypted file: " + encryptedFile.getAbsolutePath());

            // 5) Decrypt the file using streaming endpoint.
            sdk.decryptFileStream(kid, encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());
            System.out.println("File decryption successful. Decrypted file: " + decryptedFile.getAbsolutePath());

            // 6) Verify that the decrypted content matches the original plaintext.
            String decryptedContent = Files.readString(Path.of(decryptedFile.getAbsolutePath()));
            String originalContent = Files.readString(Path.of(plainFile.getAbsolutePath()));
            // A mismatch only prints a warning, and the scenario still ends normally.
            if (decryptedContent.equals(originalContent)) {
                System.out.println("Decrypted content matches the original plaintext.");
            } else {
                System.out.println("WARNING: Decrypted content does NOT match the original plaintext.");
            }
        } catch (AnkaSecureSdkException | IOException e) {
            System.err.println("Error during scenario execution: " + e.getMessage());
            System.exit(1);
        }
    }
}
