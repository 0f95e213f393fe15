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
 * Demonstrates non-streaming re-signing.
 * A file is signed with an old algorithm and then re-signed with a new algorithm.
 *
 * This example:
 * 1. Loads properties and authenticates the application.
 * 2. Creates a sample data file.
 * 3. Generates an old key (RSA-2048), signs the file, and verifies the signature.
 * 4. Generates a new key (Dilithium3).
 * 5. Re-signs the file using the new key.
 * 6. Verifies the new signature.
 */
public class ExampleScenario9 {

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 9 START =====");
        System.out.println("Purpose: Demonstrates re-signing data from RSA-2048 to Dilithium3 in non-streaming mode.");

        // Step A: Load properties
        Properties props = loadProperties();

        // Step B: Authenticate SDK
        AnkaSecureSdk sdk = authenticate(props);

        // Step C: Main flow
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 9 END =====");
    }

    /**
     * Only the first source found is read; later ones are never merged in. A failed read from any
     * source ends the process with status 1, while a cli.config path pointing at a missing file
     * falls through to the classpath without a message.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();

        // 1) First, try to load from a local file "cli.properties" in the working directory.
        File localFile = new File("cli.properties");
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 9: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 9: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            // 2) Fall back to loading via the CLI configuration property (system property "cli.config")
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 9: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 9: Error loading properties from system property: " + e.getMessage());
                        System.exit(1);
                    }
                } else {
                    // 3) If the system property is set but the file does not exist, try the classpath resource.
                    loadFromResource(props);
                }
            } else {
                // 4) If no system property is set, load from the classpath resource.
                loadFromResource(props);
            }
        }
        return props;
    }

    private static void loadFromResource(Properties props) {
        // A missing resource gives a null stream. try-with-resources tolerates null, and the exit
        // below stops the process before load is called on it.
        try (InputStream input = ExampleScenario9.class.getResourceAsStream("/cli.properties")) {
            if (input == null) {
                System.err.println("SCENARIO 9: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 9: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 9: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    private static AnkaSecureSdk authenticate(Properties props) {
        // client.salt is not checked here. If it is missing, hexToBytes fails inside deriveKey,
        // and the catch below reports it as a credential decryption error.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 9: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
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
            System.err.println("SCENARIO 9: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // System.exit does not return, but this return keeps clientId and clientSecret
            // definitely assigned for the compiler.
            return null;
        }

        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 9: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 9: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        return uuid != null && !uuid.isBlank() &&
                encId != null && !encId.isBlank() &&
                encSec != null && !encSec.isBlank();
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // Derives a 32-byte AES-256 key with PBKDF2-HMAC-SHA256 over 150000 iterations. Any
            // change to the password, salt, iteration count or key length makes the stored
            // encrypted credentials undecryptable.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 9: Key derivation failed: " + e.getMessage(), e);
        }
    }

    /**
     * The decoded layout is a 12-byte IV, then ciphertext, then a 16-byte GCM tag. For example, a
     * 40-byte decoded value yields 12 plaintext bytes. Null or blank input short-circuits to "".
     */
    private static String decryptValue(String base64Cipher, byte[] key) {
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // Values that decode to fewer than 12 bytes make the next range invalid and throw, and
            // the failure is wrapped below.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            // Tag verification happens in doFinal. A wrong derived key or corrupted data throws
            // rather than yielding wrong text.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 9: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Two hex characters form one byte, the first as the high nibble: "7f01" gives {0x7F, 0x01}.
     * An odd-length string throws at charAt(i + 1).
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
     * 1. Create a data file (doc9.txt) containing sample content.
     * 2. Generate an old key (RSA-2048), sign the file, and verify the signature (saved in doc9_old.sig).
     * 3. Generate a new key (Dilithium3).
     * 4. Re-sign the file using the new key (saving new signature in doc9_new.sig).
     * 5. Verify the new signature.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // Step 1: Create a data file.
        File dataFile = new File("doc9.txt");
        // Rewrites doc9.txt from scratch on every run. Both signatures below cover exactly these
        // bytes, so changing the file between signing and verifying would make verification fail.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile))) {
            writer.write("Scenario9 data: re-sign from RSA-2048 to Dilithium3 (non-streaming).");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 9: Could not create doc9.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 9: Data file created: " + dataFile.getAbsolutePath());

        try {
            // Step 2: Generate an old key (RSA-2048) and sign the file.
            String oldKid = "scenario9RSA2048_" + System.currentTimeMillis();
            GenerateKeySpec oldSpec = new GenerateKeySpec();
            oldSpec.setKid(oldKid);
            oldSpec.setKty("RSA");
            oldSpec.setAlg("RSA-2048");
            sdk.generateKey(oldSpec);
            System.out.println("SCENARIO 9: RSA-2048 key generated, kid = " + oldKid);

            // Sign the file with the old key.
            File oldSig = new File("doc9_old.sig");
            sdk.signFile(oldKid, dataFile.getAbsolutePath(), oldSig.getAbsolutePath());
            System.out.println("SCENARIO 9: File signed with RSA-2048, signature file: " + oldSig.getAbsolutePath());

            // Verify the old signature (optional).
            boolean oldValid = sdk.verifySignature(oldKid, dataFile.getAbsolutePath(), oldSig.getAbsolutePath());
            // The old result is only printed; the flow goes on to re-sign even when it is false.
            System.out.println("SCENARIO 9: Old signature valid? " + oldValid);

            // Step 3: Generate a new key (Dilithium3).
            String newKid = "scenario9Dil3_" + System.currentTimeMillis();
            GenerateKeySpec newSpec = new GenerateKeySpec();
            newSpec.setKid(newKid);
            newSpec.setKty("Dilithium");
            newSpec.setAlg("Dilithium3");
            sdk.generateKey(newSpec);
            System.out.println("SCENARIO 9: Dilithium3 key generated, kid = " + newKid);

            // Step 4: Re-sign the file using the new key.
            File newSig = new File("doc9_new.sig");
            // Call signature: resignFile(oldKid, newKid, dataPath, oldSigPath, newSigPath)
            sdk.resignFile(oldKid, newKid, dataFile.getAbsolutePath(), oldSig.getAbsolutePath(), newSig.getAbsolutePath());
            System.out.println("SCENARIO 9: Data re-signed from RSA-2048 to Dilithium3, new signature file: " + newSig.getAbsolutePath());

            // Step 5: Verify the new signature.
            boolean newValid = sdk.verifySignature(newKid, dataFile.getAbsolutePath(), newSig.getAbsolutePath());
            System.out.println("SCENARIO 9: New signature valid? " + newValid);

            // Only the new signature, checked against newKid, decides the outcome. A failure is
            // reported, but the method still returns normally.
            if (!newValid) {
                System.err.println("SCENARIO 9: New signature verification failed!");
            } else {
                System.out.println("SCENARIO 9: Success! New signature is valid.");
            }
        } catch (AnkaSecureSdkException ex) {
            // SDK failures print the HTTP status and response body and are not rethrown, so main
            // still reaches its END banner.
            System.err.println("SCENARIO 9: SDK error => HTTP code=" + ex.getStatusCode() +
                    ", Message=" + ex.getMessage());
            System.err.println("SCENARIO 9: Response body: " + ex.getResponseBody());
        } catch (RuntimeException ioEx) {
            // Any RuntimeException thrown during the flow is reported here and swallowed in the
            // same way.
            System.err.println("SCENARIO 9: File I/O error => " + ioEx.getMessage());
        }
    }
}
