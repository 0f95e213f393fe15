/*
 * Creates a sample file, has the server generate an ML-KEM-1024 key, exports that key's data to
 * JSON, encrypts and decrypts the file with the non-streaming calls, and compares the two texts.
 * First, main loads cli.properties and has authenticate recover the client id and secret.
 * deriveKey turns client.uuid and the hex client.salt into a 256-bit key with PBKDF2, and
 * decryptValue opens each AES-GCM value with that key. The SDK is built from the loaded properties
 * and authenticated before any key operation runs. Failures while loading or authenticating exit
 * the JVM, while failures inside the flow are only printed.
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
 * This scenario demonstrates:
 * - Generating an ML-KEM-1024 key for utilitarian (non-streaming) encryption.
 * - Encrypting a file with the generated key.
 * - Decrypting the file and verifying the decrypted content matches the original.
 */
public class ExampleScenario10 {
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 10 START =====");
        System.out.println("Purpose: Demonstrates non-streaming encrypt/decrypt with an ML-KEM-1024 key (utilitarian approach).");
        
        // Load CLI properties.
        Properties props = loadProperties();
        // Authenticate with encrypted credentials.
        AnkaSecureSdk sdk = authenticate(props);
        // Execute the utilitarian flow.
        runScenarioFlow(sdk, props);
        
        System.out.println("===== SCENARIO 10 END =====");
    }
    
    /**
     * Loads CLI properties from a local file, system property, or resource.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        // A local ./cli.properties wins even when cli.config is set. The system property is read
        // only when that file is absent, and a cli.config path that does not exist falls through
        // silently to the classpath resource.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 10: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 10: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 10: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 10: Error loading properties from system property: " + e.getMessage());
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
        try (InputStream input = ExampleScenario10.class.getResourceAsStream("/cli.properties")) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so this
            // check is what reports it. System.exit stops the JVM before props.load is reached.
            if (input == null) {
                System.err.println("SCENARIO 10: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 10: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 10: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }
    
    /**
     * Authenticates the SDK using encrypted credentials from the properties.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        // Only the uuid and the two encrypted values are checked here. A missing client.salt makes
        // hexToBytes throw inside deriveKey, and it is reported by the catch below as a credential
        // decryption error.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 10: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }
        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");
        String clientId, clientSecret;
        try {
            // One derived key opens both values, so both must have been encrypted under this same
            // uuid and salt pair.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 10: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            return null; // unreachable
        }
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 10: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 10: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }
    
    /**
     * Checks whether the CLI is initialized with the necessary encrypted credentials.
     */
    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String clientIdEnc = props.getProperty("clientIdEnc");
        String clientSecretEnc = props.getProperty("clientSecretEnc");
        return (uuid != null && !uuid.isBlank()) &&
               (clientIdEnc != null && !clientIdEnc.isBlank()) &&
               (clientSecretEnc != null && !clientSecretEnc.isBlank());
    }
    
    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // 150000 rounds of HMAC-SHA256 with a 256-bit output yield the 32-byte AES key used by
            // decryptValue. The same uuid, salt and count always give the same key, which is what
            // lets stored values be decrypted again.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 10: Key derivation failed: " + e.getMessage(), e);
        }
    }
    
    private static String decryptValue(String base64Cipher, byte[] key) {
        try {
            // A null or blank value yields an empty string instead of an error. isCliInitialized
            // has already rejected blank credentials before this is called.
            if (base64Cipher == null || base64Cipher.isBlank()) return "";
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The decoded bytes are a 12-byte IV followed by the ciphertext and its 128-bit tag.
            // For 40 decoded bytes, the IV is bytes 0 to 11, and the remaining 28 hold 12 bytes of
            // plaintext plus the 16-byte tag. If fewer than 12 bytes decode, the next copy throws.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            // doFinal checks the tag before returning anything, so a wrong key or an altered value
            // throws AEADBadTagException rather than producing garbled text.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 10: Failed to decrypt: " + e.getMessage(), e);
        }
    }
    
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex digits becomes one byte, with the first digit shifted left four
            // bits. For example, "0aff" has length 4 and gives 2 bytes: 0x0A, then 15*16+15 = 255,
            // stored as (byte) -1. An odd length makes charAt(i + 1) throw on the last pair.
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                                  Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }
    
    /**
     * Runs the utilitarian encryption/decryption flow:
     * 1) Create a sample file.
     * 2) Generate an ML-KEM-1024 key.
     * 3) Export key data.
     * 4) Encrypt the file.
     * 5) Decrypt the file.
     * 6) Verify that the decrypted file matches the original content.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk, Properties props) {
        // 1) Create a sample file.
        File originalData = new File("plain10.txt");
        // The file is written outside the main try, so a failure here exits at once, while errors
        // in the later steps are only reported.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(originalData))) {
            writer.write("Scenario10: Non-streaming utilitarian encryption with ML-KEM-1024.");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 10: Could not create plain10.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 10: Original data file created: " + originalData.getAbsolutePath());
        
        try {
            // 2) Generate an ML-KEM-1024 key.
            String kid = "scenario10Kem1024_" + System.currentTimeMillis();
            // The kid includes the current time in milliseconds, so each run creates a new key.
            // That same kid is then passed to export, encrypt and decrypt.
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("ML-KEM");
            spec.setAlg("ML-KEM-1024");
            sdk.generateKey(spec);
            System.out.println("SCENARIO 10: ML-KEM-1024 key created, kid=" + kid);
            
            // 3) Export the key data.
            File exportedJson = new File("scenario10_keydata.json");
            sdk.exportKey(kid, exportedJson.getAbsolutePath());
            System.out.println("SCENARIO 10: Key data (JSON) exported -> " + exportedJson.getAbsolutePath());
            
            // 4) Encrypt the file using non-streaming encryption.
            File encrypted = new File("enc10.bin");
            // Paths are made absolute from the working directory, so plain10.txt, enc10.bin and
            // dec10.txt are all created or overwritten there.
            sdk.encryptFile(kid, originalData.getAbsolutePath(), encrypted.getAbsolutePath());
            System.out.println("SCENARIO 10: File encrypted (non-streaming) -> " + encrypted.getAbsolutePath());
            
            // 5) Decrypt the file.
            File decrypted = new File("dec10.txt");
            sdk.decryptFile(kid, encrypted.getAbsolutePath(), decrypted.getAbsolutePath());
            System.out.println("SCENARIO 10: File decrypted (non-streaming) -> " + decrypted.getAbsolutePath());
            
            // 6) Verify the decrypted file content.
            String origText = Files.readString(originalData.toPath());
            // readString decodes as UTF-8 and equals compares exactly, so any difference, even a
            // trailing newline, counts as a mismatch.
            String decText = Files.readString(decrypted.toPath());
            if (origText.equals(decText)) {
                System.out.println("SCENARIO 10: Success! Decrypted content matches the original.");
            } else {
                System.err.println("SCENARIO 10: Mismatch! Decrypted content does NOT match the original.");
            }
        } catch (AnkaSecureSdkException ex) {
            // Errors are printed but neither rethrown nor turned into an exit, so main still
            // prints the END banner and the menu keeps running.
            System.err.println("SCENARIO 10: SDK error => HTTP code=" + ex.getStatusCode() +
                    ", Message=" + ex.getMessage());
            System.err.println("SCENARIO 10: Server response: " + ex.getResponseBody());
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 10: File I/O error => " + ioEx.getMessage());
        }
    }
}
