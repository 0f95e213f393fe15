/*
 * Runs a command-line demo that loads client settings, recovers the stored client id and secret,
 * and signs in to the SDK. It then takes a file through EC-521 encryption, re-encryption to an
 * ML-KEM-768 key and decryption, and compares the result with the source text. Settings come from
 * the first of three places found: cli.properties in the working directory, the file named by the
 * cli.config system property, or /cli.properties on the classpath. The credentials are AES-GCM
 * values whose key PBKDF2 derives from client.uuid and the hex client.salt. Each setup step ends
 * the JVM with status 1 on failure, so later steps can rely on their inputs.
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
 * Demonstrates non-streaming re-encryption.
 * A file is first encrypted with an EC-521 key and then re-encrypted to ML-KEM-768.
 *
 * Workflow:
 *  1. Create a plaintext file.
 *  2. Generate an EC-521 key and encrypt the file with it.
 *  3. Generate an ML-KEM-768 key.
 *  4. Re-encrypt the file from EC-521 to ML-KEM-768.
 *  5. Decrypt the final file using ML-KEM-768 and verify the content.
 */
public class ExampleScenario8 {

    /**
     * The three stages run in this order because authenticate needs the loaded properties and
     * runScenarioFlow needs a signed-in SDK; a failure while loading or authenticating exits
     * before the END banner.
     */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 8 START =====");
        System.out.println("Purpose: Demonstrates non-streaming re-encryption from EC-521 to ML-KEM-768.");

        // Step 1: Load properties
        Properties props = loadProperties();
        // Step 2: Authenticate
        AnkaSecureSdk sdk = authenticate(props);
        // Step 3: Main flow
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 8 END =====");
    }

    /**
     * A local cli.properties wins even when cli.config is set. A cli.config path that names a
     * missing file falls through to the classpath resource instead of failing.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();

        File localFile = new File("cli.properties");
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 8: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 8: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 8: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 8: Error loading properties from system property: " + e.getMessage());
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

    /**
     * getResourceAsStream yields null when the resource is absent, and try-with-resources accepts
     * a null resource, so the explicit check is what turns absence into exit status 1.
     */
    private static void loadFromResource(Properties props) {
        try (InputStream input = ExampleScenario8.class.getResourceAsStream("/cli.properties")) {
            if (input == null) {
                System.err.println("SCENARIO 8: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 8: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 8: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Exits with status 1 unless all three stages succeed: the initialization check, credential
     * decryption and the SDK login. The same derived key opens both clientIdEnc and
     * clientSecretEnc.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 8: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }
        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");
        String clientId, clientSecret;
        try {
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 8: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Under Java's definite-assignment rules System.exit is an ordinary call, so this
            // return is what lets clientId and clientSecret be read below.
            return null;
        }
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 8: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 8: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    /**
     * client.salt is not among the checked keys; if it is missing, hexToBytes throws inside
     * deriveKey and the catch in authenticate exits. Both encrypted values must be non-blank to
     * pass here, so authenticate never reaches the empty-string branch of decryptValue.
     */
    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        return uuid != null && !uuid.isBlank() &&
                encId != null && !encId.isBlank() &&
                encSec != null && !encSec.isBlank();
    }

    /**
     * The uuid acts as the password: PBKDF2 with HMAC-SHA256, 150000 iterations and a 256-bit
     * length gives a 32-byte array, which decryptValue uses as an AES-256 key. Any failure,
     * including a null uuid or salt, is rethrown as RuntimeException.
     */
    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 8: Key derivation failed: " + e.getMessage(), e);
        }
    }

    /**
     * The decoded bytes are a 12-byte IV followed by ciphertext that ends in a 16-byte GCM tag.
     * For example, 40 decoded bytes give a 12-byte IV and 28 cipher bytes, which yield 12
     * plaintext bytes. A wrong key or altered data fails the tag check in doFinal, and every error
     * is rethrown as RuntimeException.
     */
    private static String decryptValue(String base64Cipher, byte[] key) {
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // copyOfRange pads with zeros past the end. With fewer than 12 decoded bytes, the next
            // copy throws because its start lies beyond the array.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 8: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "1f" gives (1 << 4) + 15 = 31.
     * An odd length makes charAt(i + 1) throw on the last pair. A non-hex character gives digit
     * -1, which still yields a byte rather than an error.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Main flow:
     *  1) Write a plaintext file (e.g. "plain8.txt").
     *  2) Generate an EC-521 key and encrypt the file.
     *  3) Generate an ML-KEM-768 key.
     *  4) Re-encrypt the file from EC-521 to ML-KEM-768.
     *  5) Decrypt the final file with ML-KEM-768 and compare with the original.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // The file is rewritten on each run. Its text is ASCII, so FileWriter's default charset
        // and the UTF-8 used by Files.readString agree when the contents are compared.
        File plainFile = new File("plain8.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            writer.write("Scenario8 data: Re-encrypt from EC-521 to ML-KEM-768 (non-streaming).");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 8: Could not create plain8.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 8: Plaintext file created: " + plainFile.getAbsolutePath());

        try {
            // Step 2: Generate an EC-521 key and encrypt the file.
            String ecKid = "scenario8EC521_" + System.currentTimeMillis();
            // Key ids carry the current time in milliseconds, so repeated runs create fresh ids.
            // The key is generated before encryptFile names it by kid.
            GenerateKeySpec ecSpec = new GenerateKeySpec();
            ecSpec.setKid(ecKid);
            ecSpec.setKty("EC");
            ecSpec.setAlg("EC-521");
            sdk.generateKey(ecSpec);
            System.out.println("SCENARIO 8: EC-521 key generated, kid=" + ecKid);

            File ecEncrypted = new File("enc8_ec.bin");
            sdk.encryptFile(ecKid, plainFile.getAbsolutePath(), ecEncrypted.getAbsolutePath());
            System.out.println("SCENARIO 8: File encrypted with EC-521 -> " + ecEncrypted.getAbsolutePath());

            // Step 3: Generate an ML-KEM-768 key.
            String kemKid = "scenario8MlKem768_" + System.currentTimeMillis();
            GenerateKeySpec kemSpec = new GenerateKeySpec();
            kemSpec.setKid(kemKid);
            kemSpec.setKty("ML-KEM");
            kemSpec.setAlg("ML-KEM-768");
            sdk.generateKey(kemSpec);
            System.out.println("SCENARIO 8: ML-KEM-768 key generated, kid=" + kemKid);

            // Step 4: Re-encrypt the file from EC-521 to ML-KEM-768.
            File reencFile = new File("reencrypted8.bin");
            // Both kids are passed, so both keys are generated before this call. Only the EC-521
            // ciphertext path is given, not the plaintext file.
            sdk.reencryptFile(ecKid, kemKid, ecEncrypted.getAbsolutePath(), reencFile.getAbsolutePath());
            System.out.println("SCENARIO 8: Re-encrypted file (EC->ML-KEM) -> " + reencFile.getAbsolutePath());

            // Step 5: Decrypt the re-encrypted file with ML-KEM-768.
            File finalDecrypted = new File("dec8_mlkem.txt");
            // Only kemKid is given here, so the comparison below checks the output of the whole
            // EC-to-ML-KEM chain against the source text.
            sdk.decryptFile(kemKid, reencFile.getAbsolutePath(), finalDecrypted.getAbsolutePath());
            System.out.println("SCENARIO 8: File decrypted with ML-KEM-768 -> " + finalDecrypted.getAbsolutePath());

            // Verify content match with original.
            String original = Files.readString(plainFile.toPath());
            String decrypted = Files.readString(finalDecrypted.toPath());
            // A mismatch is only reported; the method still returns normally and main prints the
            // END banner.
            if (original.equals(decrypted)) {
                System.out.println("SCENARIO 8: Success! Final decrypted data matches the original.");
            } else {
                System.err.println("SCENARIO 8: Mismatch! Decrypted data does NOT match the original.");
            }

        } catch (AnkaSecureSdkException ex) {
            // SDK failures are reported with the HTTP status and response body instead of exiting,
            // so main still reaches its END banner. Other runtime exceptions are not caught and
            // end the run.
            System.err.println("SCENARIO 8: SDK error (HTTP " + ex.getStatusCode() + "): " + ex.getMessage());
            System.err.println("SCENARIO 8: Response Body: " + ex.getResponseBody());
        } catch (IOException ioEx) {
            // For example, Files.readString throws here when either file cannot be read.
            System.err.println("SCENARIO 8: File I/O error: " + ioEx.getMessage());
        }
    }
}
