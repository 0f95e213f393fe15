/*
 * Runs a command-line demo that loads configuration, recovers the stored client id and secret, and
 * authenticates an SDK instance. It then generates an ML-KEM-512 key and exports that key's data
 * to a JSON file. A small text file is round-tripped through the SDK's non-streaming encryptFile
 * and decryptFile and compared with the original. main calls loadProperties, authenticate and
 * runScenarioFlow in that order; each setup step exits with status 1 on failure, so the flow runs
 * only with an authenticated SDK. deriveKey stretches the stored uuid and hex salt into an AES
 * key, and decryptValue opens the AES-GCM encrypted credentials with it.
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

public class ExampleScenario5 {

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 5 START =====");
        System.out.println("Purpose: Demonstrates a non-streaming encryption/decryption flow using ML-KEM-512.");

        // 1) Load CLI config and authenticate
        Properties props = loadProperties();
        // Never yields null to the next call: on any failure authenticate ends the process before
        // returning.
        AnkaSecureSdk sdk = authenticate(props);

        // 2) Run the main business logic
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 5 END =====");
    }

    // ----------------- PROPERTIES LOADING -----------------

    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");

        // Lookup order is the working-directory file, then the path in the cli.config system
        // property, then the classpath resource; the first source found is the only one read.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 5: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 5: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                // A cli.config value naming a nonexistent file falls through to the classpath
                // resource rather than failing.
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 5: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 5: Error loading properties from system property: " + e.getMessage());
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
        try (InputStream input = ExampleScenario5.class.getResourceAsStream("/cli.properties")) {
            // A missing resource comes back as null and exits here, so props.load is never handed
            // a null stream.
            if (input == null) {
                System.err.println("SCENARIO 5: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 5: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 5: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    // ----------------- AUTHENTICATION -----------------

    private static AnkaSecureSdk authenticate(Properties props) {
        // The check covers client.uuid, clientIdEnc and clientSecretEnc but not client.salt; a
        // missing salt shows up as a derivation error in the catch below.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 5: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try {
            // Both encrypted values share the one derived key, so the costly PBKDF2 derivation
            // happens once.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 5: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Unreachable after System.exit, yet required so that clientId and clientSecret are
            // definitely assigned where they are used.
            return null;
        }

        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 5: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 5: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        // Null, empty and whitespace-only values all count as missing, so "  " in clientIdEnc
        // reports the CLI as uninitialized.
        return uuid != null && !uuid.isBlank()
                && encId != null && !encId.isBlank()
                && encSec != null && !encSec.isBlank();
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // PBKDF2 with HMAC-SHA256, 150000 iterations and a 256-bit length produces the 32-byte
            // key that decryptValue wraps as an AES key.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 5: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // Blank input short-circuits to an empty string with no decryption attempted.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The first 12 decoded bytes are the nonce and the remainder is ciphertext plus a
            // 16-byte tag; 40 decoded bytes would leave 28 bytes and a 12-byte plaintext.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // Tag verification happens inside doFinal, so a wrong derived key throws here and is
            // rewrapped with the SCENARIO 5 prefix.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 5: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Output length is half the character count, two hex digits per byte; "0f10" becomes the
        // bytes 15 and 16.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    // ----------------- MAIN SCENARIO FLOW -----------------

    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // 1) Generate a unique key ID
        String kid = "scenario5AsymKem512_" + System.currentTimeMillis();

        // 2) Create a small plaintext file "plain5.txt"
        File plainFile = new File("plain5.txt");
        // Any existing plain5.txt is overwritten, and a write failure exits before a key is
        // generated.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            writer.write("Hello scenario5 - Non-streaming encryption test (ML-KEM-512)!");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 5: Could not create plain5.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 5: Plaintext file created: " + plainFile.getAbsolutePath());

        try {
            // 3) Generate an ML-KEM-512 key (asymmetric)
            GenerateKeySpec spec = new GenerateKeySpec();
            // kid was built from the millisecond clock before the file was written, and this one
            // value names the key for the export, the encryption and the decryption.
            spec.setKid(kid);
            spec.setKty("ML-KEM");
            spec.setAlg("ML-KEM-512");

            sdk.generateKey(spec);
            System.out.println("SCENARIO 5: Asymmetric (ML-KEM-512) key created, kid=" + kid);

            // 4) Export the key data to a JSON file
            File exportedJson = new File("scenario5_keydata.json");
            // The export runs before any encryption, so an export failure skips both file
            // operations.
            sdk.exportKey(kid, exportedJson.getAbsolutePath());
            System.out.println("SCENARIO 5: Key data (JSON) exported -> " + exportedJson.getAbsolutePath());

            // 5) Encrypt the plaintext file using the new ML-KEM key (non-streaming)
            File encryptedFile = new File("enc5.bin");
            // The ciphertext file written here is exactly the input that decryptFile reads next,
            // under the same kid.
            sdk.encryptFile(kid, plainFile.getAbsolutePath(), encryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 5: File encrypted (non-streaming) -> " + encryptedFile.getAbsolutePath());

            // 6) Decrypt the file (non-streaming)
            File decryptedFile = new File("dec5.txt");
            sdk.decryptFile(kid, encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 5: File decrypted (non-streaming) -> " + decryptedFile.getAbsolutePath());

            // 7) Compare original vs decrypted content
            String originalText = Files.readString(plainFile.toPath());
            String decryptedText = Files.readString(decryptedFile.toPath());
            // The comparison is exact, and the mismatch branch only prints, leaving the exit
            // status unchanged.
            if (!originalText.equals(decryptedText)) {
                System.err.println("SCENARIO 5: Mismatch in decrypted text!");
            } else {
                System.out.println("SCENARIO 5: Success! Decrypted text matches original.");
            }

        } catch (AnkaSecureSdkException ex) {
            // Status code and response body come from the SDK exception and are printed together
            // for diagnosis; the flow ends here and main still prints the END line.
            System.err.println("SCENARIO 5: SDK error (HTTP " + ex.getStatusCode() + "): " + ex.getMessage());
            System.err.println("Response Body: " + ex.getResponseBody());
        } catch (IOException ioEx) {
            // File read or write failures during the comparison step land here, after the
            // encryption and decryption have already succeeded.
            System.err.println("SCENARIO 5: File I/O error: " + ioEx.getMessage());
        }
    }
}
