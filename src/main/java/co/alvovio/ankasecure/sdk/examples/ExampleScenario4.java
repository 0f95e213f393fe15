/*
 * Runs a command-line demo that loads configuration, recovers the stored client id and secret, and
 * authenticates an SDK instance. It then writes a small text file and encrypts it under a freshly
 * generated RSA-2048 key. That ciphertext is re-encrypted under a freshly generated ML-KEM-1024
 * key through the SDK's streaming calls, decrypted, and compared with the original. main calls
 * loadProperties, authenticate and runScenarioFlow in that order, because each step consumes the
 * previous one's result. The credentials are opened locally: deriveKey stretches the stored uuid
 * with a hex salt into an AES key, and decryptValue opens each AES-GCM value with it.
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

/**
 * <b>Scenario 4:</b> Re-encrypts from RSA-2048 to ML-KEM-1024
 * in streaming mode, and then decrypts with the final ML-KEM key.
 */
public class ExampleScenario4 {

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 4 START =====");
        System.out.println("Purpose: Demonstrates re-encrypting data from RSA-2048 to ML-KEM-1024 in streaming mode.");
        Properties props = loadProperties();
        // authenticate either returns an authenticated instance or ends the JVM, so
        // runScenarioFlow never receives an unauthenticated or null SDK.
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);
        System.out.println("===== SCENARIO 4 END =====");
    }

    /**
     * Loads properties from a local file, system property, or classpath resource.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();

        // 1) Check local file ./cli.properties
        File localFile = new File("cli.properties");
        // The local file takes priority outright: when it exists, neither the cli.config system
        // property nor the classpath resource is consulted, even if the file turns out to hold
        // none of the needed keys.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("Error loading properties from local file: " + e.getMessage());
                // A read error ends the process with status 1 instead of falling through to the
                // next source.
                System.exit(1);
            }
        } else {
            // 2) Check system property "cli.config"
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                // A cli.config path that does not exist falls back to the classpath resource
                // without reporting the bad path.
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("Error loading properties from system property: " + e.getMessage());
                        System.exit(1);
                    }
                } else {
                    // 3) Finally load from classpath resource
                    loadFromResource(props);
                }
            } else {
                loadFromResource(props);
            }
        }

        return props;
    }

    private static void loadFromResource(Properties props) {
        try (InputStream input = ExampleScenario4.class.getResourceAsStream("/cli.properties")) {
            // getResourceAsStream yields null for a missing resource, and this check exits before
            // props.load could be handed null; try-with-resources skips closing a null stream.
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
     * Checks if CLI is initialized and authenticates the application.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        // Only the uuid and the two encrypted values are checked here; a missing client.salt is
        // caught later, when deriveKey fails and the catch below exits.
        if (!isCliInitialized(props)) {
            System.err.println("ERROR: The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try {
            // One derivation serves both values, since they were encrypted under the same derived
            // key; the 150000-round PBKDF2 runs once per start.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Never reached after System.exit, but Java's definite-assignment rules need it, or
            // clientId and clientSecret would count as possibly unassigned below.
            return null;
        }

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
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        // isBlank treats whitespace-only values as missing, so a property set to "   " makes the
        // CLI count as not initialized.
        return uuid != null && !uuid.isBlank()
                && encId != null && !encId.isBlank()
                && encSec != null && !encSec.isBlank();
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // The uuid characters are the password, with 150000 iterations and a 256-bit output,
            // so getEncoded returns 32 bytes, which decryptValue uses as an AES-256 key.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Checked exceptions from the JCE and any runtime failure in hexToBytes are rethrown
            // unchecked, and authenticate's catch turns them into exit status 1.
            throw new RuntimeException("Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // A missing or blank value decrypts to an empty string instead of throwing.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The decoded value holds a 12-byte GCM nonce followed by ciphertext with its 16-byte
            // tag appended; for example, 50 decoded bytes give a 12-byte nonce and 38 bytes, of
            // which 22 are plaintext.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // doFinal checks the 128-bit tag before returning anything, so a wrong key or altered
            // data throws here and never yields garbled text.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Each pair of hex characters becomes one byte, the first digit shifted left 4 plus the
        // second; "a3" gives (10 << 4) + 3 = 163, stored as the byte -93.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Runs the main demo logic:
     *  1) Create a plaintext txt file (plain4.txt).
     *  2) Generate RSA-2048 key (kid).
     *  3) Encrypt with RSA -> "enc4_rsa.bin" using encryptFileStream.
     *  4) Generate ML-KEM-1024 key.
     *  5) Re-encrypt (re-encrypt from RSA to ML-KEM) -> "reencrypted4_mlkem.bin".
     *  6) Decrypt with final ML-KEM key -> "dec4_mlkem.txt".
     *  7) Verify the final TXT matches the original plain4.txt.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // 1) Create a plaintext file named "plain4.txt"
        File plainFile = new File("plain4.txt");
        // FileWriter replaces any existing plain4.txt. The text is plain ASCII, so writing it with
        // the default charset and reading it back with Files.readString's UTF-8 yields the same
        // string for the final comparison.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            writer.write("Scenario4 data: re-encrypt from RSA-2048 to ML-KEM-1024!");
        } catch (IOException ioEx) {
            System.err.println("Cannot write plain4.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("Plaintext file created: " + plainFile.getAbsolutePath());

        try {
            // 2) Generate RSA-2048 key
            String rsaKid = "scenario4RSA_" + System.currentTimeMillis();
            // The kid ends in the current millisecond time, so repeated runs request distinct key
            // ids; the ML-KEM kid takes its own timestamp, and its different prefix keeps it apart
            // even when both times match.
            GenerateKeySpec rsaSpec = new GenerateKeySpec();
            rsaSpec.setKid(rsaKid);
            rsaSpec.setKty("RSA");
            rsaSpec.setAlg("RSA-2048");
            sdk.generateKey(rsaSpec);
            System.out.println("RSA-2048 key generated successfully. Key ID: " + rsaKid);

            // 3) Encrypt with RSA key -> "enc4_rsa.bin"
            File rsaEncryptedFile = new File("enc4_rsa.bin");
            // The RSA ciphertext written here is the input to the re-encryption step, which names
            // the same RSA kid as its source key.
            sdk.encryptFileStream(rsaKid, plainFile.getAbsolutePath(), rsaEncryptedFile.getAbsolutePath());
            System.out.println("File encrypted with RSA key successfully. Encrypted file: "
                    + rsaEncryptedFile.getAbsolutePath());

            // 4) Generate ML-KEM-1024 key
            String kemKid = "scenario4MlKem_" + System.currentTimeMillis();
            GenerateKeySpec kemSpec = new GenerateKeySpec();
            kemSpec.setKid(kemKid);
            kemSpec.setKty("ML-KEM");
            kemSpec.setAlg("ML-KEM-1024");
            sdk.generateKey(kemSpec);
            System.out.println("ML-KEM-1024 key generated successfully. Key ID: " + kemKid);

            // 5) Re-encrypt from RSA to ML-KEM -> "reencrypted4_mlkem.bin"
            File reencryptedFile = new File("reencrypted4_mlkem.bin");
            // Arguments run source kid, target kid, input path, output path; swapping the two kids
            // would ask the SDK to treat the RSA ciphertext as ML-KEM data.
            sdk.reencryptFileStream(rsaKid, kemKid, rsaEncryptedFile.getAbsolutePath(), reencryptedFile.getAbsolutePath());
            System.out.println("File re-encrypted from RSA to ML-KEM successfully. Re-encrypted file: "
                    + reencryptedFile.getAbsolutePath());

            // 6) Decrypt with final ML-KEM -> "dec4_mlkem.txt"
            File finalDecryptedFile = new File("dec4_mlkem.txt");
            // Only the ML-KEM kid is passed, since after re-encryption the file is bound to that
            // key rather than the RSA one.
            sdk.decryptFileStream(kemKid, reencryptedFile.getAbsolutePath(), finalDecryptedFile.getAbsolutePath());
            System.out.println("Re-encrypted file decrypted successfully using ML-KEM key. Decrypted file: "
                    + finalDecryptedFile.getAbsolutePath());

            // 7) Verify content
            String original = Files.readString(plainFile.toPath());
            String finalDecrypted = Files.readString(finalDecryptedFile.toPath());
            // The comparison is an exact string match, and a mismatch is only printed, so the
            // process still exits normally.
            if (original.equals(finalDecrypted)) {
                System.out.println("Success! Final decrypted data matches the original.");
            } else {
                System.err.println("Mismatch! Final decrypted data does NOT match the original.");
            }

        } catch (AnkaSecureSdkException | IOException ex) {
            // Any SDK or I/O failure skips every later step and returns normally; files already
            // written stay on disk, and main still prints the END line.
            System.err.println("Error: " + ex.getMessage());
        }
    }
}
