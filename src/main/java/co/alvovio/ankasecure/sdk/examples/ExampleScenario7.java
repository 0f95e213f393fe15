/*
 * Runs a command-line demo that round-trips a text file through a symmetric AES-256 key held by
 * the AnkaSecure SDK. Setup matches Scenario 6: properties come from a local cli.properties, then
 * the cli.config system property, then the classpath, and the encrypted client id and secret are
 * opened with a PBKDF2-derived AES-GCM key before authenticateApplication is called. Only after
 * that does runScenarioFlow generate a key under a fresh kid, encrypt plain7.txt to enc7.bin,
 * decrypt it to dec7.txt and compare the two texts. Setup errors end the process with status 1,
 * while SDK and file errors in the flow are only printed.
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
 * =====================
 * Scenario 7
 * =====================
 * <p>
 * Demonstrates how to:
 * 1) Authenticate with existing credentials from 'cli.properties'.
 * 2) Generate a symmetric key (AES-256, `oct / AES-256`).
 * 3) Encrypt a text file, then decrypt it back into another text file (non-streaming).
 * 4) Compare the contents (in UTF-8) to verify correctness.
 */
public class ExampleScenario7 {

    /**
     * The stages run strictly in order: authenticate needs the loaded properties, and the flow
     * needs an SDK that has already authenticated.
     */
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 7 START =====");
        System.out.println("Purpose: Demonstrates generating a symmetric AES-256 key, then doing non-streaming encrypt/decrypt.");

        // 1) Load properties (the same approach as the other scenarios)
        Properties props = loadProperties();

        // 2) Authenticate the application via SDK
        AnkaSecureSdk sdk = authenticate(props);

        // 3) Perform all steps (generate key, encrypt file, decrypt file, compare)
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 7 END =====");
    }

    // ---------------------------------------------------------------------------
    // Properties loading (similar to Scenario 6 logic)
    // ---------------------------------------------------------------------------
    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        // An existing local file takes priority even when cli.config is set, so that property is
        // read only when no cli.properties sits in the working directory.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 7: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 7: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            // cli.config is a JVM system property (-Dcli.config=path), not an environment
            // variable; a missing or nonexistent path falls back to the classpath.
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 7: Properties loaded from system property: "
                                + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 7: Error loading properties from system property: "
                                + e.getMessage());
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
        try (InputStream input = ExampleScenario7.class.getResourceAsStream("/cli.properties")) {
            // A missing resource gives a null stream, not an exception, so it is checked here and
            // the process exits before load is reached.
            if (input == null) {
                System.err.println("SCENARIO 7: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 7: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 7: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------------------
    // Authentication (same approach as Scenario 6)
    // ---------------------------------------------------------------------------
    private static AnkaSecureSdk authenticate(Properties props) {
        // Only the uuid and the two encrypted values are required; the salt is first touched in
        // deriveKey, where a null one throws and is handled by the catch below.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 7: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid           = props.getProperty("client.uuid");
        String salt           = props.getProperty("client.salt");
        String encClientId    = props.getProperty("clientIdEnc");
        String encClientSecret= props.getProperty("clientSecretEnc");

        String clientId, clientSecret;
        try {
            // One derived key decrypts both values, so the 150,000-iteration derivation is paid
            // once per run.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId     = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 7: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // System.exit never returns, but this return lets the fields above count as definitely
            // assigned after the try on every path.
            return null;
        }

        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 7: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 7: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        // A value that is empty or only whitespace counts the same as a missing key, so any one of
        // them sends the user back to run init.
        return !(uuid == null || uuid.isBlank() ||
                encId == null || encId.isBlank() ||
                encSec == null || encSec.isBlank());
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // Derives 256 bits (32 bytes) with PBKDF2-HMAC-SHA256 over 150,000 iterations, using
            // the uuid as the password, which fits the AES-256 key decryptValue builds.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150_000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Rethrown unchecked so that authenticate can handle a bad salt, an unsupported
            // algorithm and a decryption failure in one catch.
            throw new RuntimeException("SCENARIO 7: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // A blank input returns "" without trying to decrypt, so an empty credential reaches
        // authenticateApplication instead of an error here.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined   = Base64.getDecoder().decode(base64Cipher);
            // The first 12 bytes are the GCM nonce; if fewer than 12 bytes were decoded, this copy
            // is padded with zeros, and the next copy throws because its start exceeds its end.
            byte[] iv         = Arrays.copyOfRange(combined, 0, 12);
            // Everything after the nonce goes to doFinal together, because the JCE GCM cipher
            // expects the 16-byte tag at the end of its input; e.g. a 30-byte input leaves 2 bytes
            // of plaintext.
            byte[] cipherBytes= Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Tag length 128 bits means doFinal checks the last 16 bytes and throws on any
            // mismatch, so a wrong uuid or salt fails here rather than yielding garbage text.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 7: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Each two hex characters become one byte: "1f03" yields 31 and 3. len / 2 rounds down, so an
     * odd-length string throws on the final charAt(i + 1); Character.digit gives -1 for a non-hex
     * character and raises no error.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i=0; i<len; i+=2) {
            out[i/2] = (byte)((Character.digit(hex.charAt(i),16)<<4)
                    + Character.digit(hex.charAt(i+1),16));
        }
        return out;
    }

    // ---------------------------------------------------------------------------
    // The main flow: generate symmetric key, encrypt, decrypt, compare
    // ---------------------------------------------------------------------------
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // Example: "oct" + "AES-256" => 256-bit AES key
        String kid = "scenario7SymAES256_" + System.currentTimeMillis();

        // 1) Prepare plaintext
        File plainFile = new File("plain7.txt");
        // FileWriter replaces the file's contents each run, so the comparison always checks
        // against this exact sentence.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            writer.write("Hello scenario7 - Non-streaming AES-256 encryption test!");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 7: Could not create plain7.txt: " + ioEx.getMessage());
            // The run cannot go on without a plaintext file, so this error exits the process,
            // while errors inside the try below only print.
            System.exit(1);
        }
        System.out.println("SCENARIO 7: Plaintext file created: " + plainFile.getAbsolutePath());

        try {
            // 2) Generate the symmetric key (AES-256)
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("oct");  // Symmetric
            spec.setAlg("AES-256"); // 256-bit
            // generateKey must succeed before encryptFile and decryptFile, which find the key only
            // through kid; if it throws, the catch skips every later step.
            sdk.generateKey(spec);
            System.out.println("SCENARIO 7: Symmetric AES-256 key generated, kid=" + kid);

            // 3) Encrypt the file
            File encFile = new File("enc7.bin");
            // Paths are made absolute from the working directory, and enc7.bin and dec7.txt are
            // overwritten on repeated runs.
            sdk.encryptFile(kid, plainFile.getAbsolutePath(), encFile.getAbsolutePath());
            System.out.println("SCENARIO 7: File encrypted (non-streaming) -> " + encFile.getAbsolutePath());

            // 4) Decrypt the file
            File decFile = new File("dec7.txt");
            // Decryption uses the same kid as encryption, since with a symmetric key one key
            // serves both directions.
            sdk.decryptFile(kid, encFile.getAbsolutePath(), decFile.getAbsolutePath());
            System.out.println("SCENARIO 7: File decrypted (non-streaming) -> " + decFile.getAbsolutePath());

            // 5) Compare contents
            String original = Files.readString(plainFile.toPath());
            String decrypted = Files.readString(decFile.toPath());
            // String equality compares the exact characters read back; a mismatch prints to stderr
            // but the method still returns normally.
            if (!original.equals(decrypted)) {
                System.err.println("SCENARIO 7: Mismatch in decrypted content!");
            } else {
                System.out.println("SCENARIO 7: Success! Decrypted content matches the original.");
            }
        } catch (AnkaSecureSdkException ex) {
            // getStatusCode and getResponseBody give the service's reply for whichever step
            // failed; the run then ends without System.exit.
            System.err.println("SCENARIO 7: SDK error (HTTP " + ex.getStatusCode() + "): " + ex.getMessage());
            System.err.println("SCENARIO 7: Response Body: " + ex.getResponseBody());
        } catch (IOException ioEx) {
            // Covers failures from Files.readString in the comparison step; the plaintext write
            // has its own catch above.
            System.err.println("SCENARIO 7: File I/O error: " + ioEx.getMessage());
        }
    }
}
