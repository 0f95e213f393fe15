/*
 * Runs a command-line demo of the AnkaSecure SDK. main loads settings, authenticates, then runs
 * the flow, and a fatal error at any stage ends the process through System.exit(1). Settings come
 * from cli.properties in the working directory, else from the file named by the cli.config system
 * property, else from the classpath. The stored client id and secret are AES-GCM ciphertexts,
 * opened locally with a key derived by PBKDF2 from client.uuid and client.salt before the SDK is
 * called. The flow then generates an ML-KEM-512 key, exports it to JSON, encrypts and decrypts a
 * small text file with it, and compares the result with the original.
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
 * Scenario 6
 * =====================
 * <p>
 * In this scenario:
 * 1) We authenticate with the encrypted credentials from 'cli.properties'.
 * 2) We generate an asymmetric key (ML-KEM-512).
 * 3) We export the key data to a JSON file.
 * 4) We encrypt plain5.txt -> enc5.bin, then decrypt it -> dec5.txt (non-streaming).
 * 5) We compare the decrypted text with the original.
 */
public class ExampleScenario6 {

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 6 START =====");
        System.out.println("Purpose: Demonstrates a non-streaming sign/verify flow using Dilithium5.");

        // Each of these three calls either returns a usable value or exits the process, so no null
        // checks are needed between them.
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 6 END =====");
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        // The local file wins outright: when it exists, cli.config and the classpath copy are
        // never consulted, and a failure to read it exits instead of falling back.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 6: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 6: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            // Set with -Dcli.config=path; a null value or a path that does not exist falls through
            // to the classpath copy.
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 6: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 6: Error loading properties from system property: " + e.getMessage());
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
        // The leading slash makes the lookup start at the classpath root rather than in this
        // class's package.
        try (InputStream input = ExampleScenario6.class.getResourceAsStream("/cli.properties")) {
            // getResourceAsStream returns null when the resource is absent, so the process exits
            // here before props.load could be handed null.
            if (input == null) {
                System.err.println("SCENARIO 6: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 6: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 6: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    private static AnkaSecureSdk authenticate(Properties props) {
        // client.salt is not part of this check; if it is missing, hexToBytes fails inside
        // deriveKey and the catch below ends the run.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 6: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid          = props.getProperty("client.uuid");
        String salt          = props.getProperty("client.salt");
        String encClientId   = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId, clientSecret;
        try {
            // Both credentials are opened with the one derived key, so the costly PBKDF2 step runs
            // only once.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId     = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 6: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Never reached at run time because exit does not return, but it lets clientId and
            // clientSecret count as definitely assigned on every path the language rules see.
            return null;
        }

        // The full property set is handed to the SDK, not only the credential entries read above.
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 6: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 6: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        // Blank counts as missing: a value of only whitespace fails the check just as an absent
        // key does.
        return !(uuid == null || uuid.isBlank() ||
                encId == null || encId.isBlank() ||
                encSec == null || encSec.isBlank());
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // The uuid serves as the PBKDF2 password; 150,000 HMAC-SHA256 iterations and a 256-bit
            // length give 32 bytes, which decryptValue uses as an AES-256 key.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150_000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Wrapping in an unchecked exception lets the single catch in authenticate handle
            // derivation and decryption failures alike.
            throw new RuntimeException("SCENARIO 6: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // An absent or blank ciphertext yields an empty string rather than an error, and the
        // caller passes that empty credential on.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // Expected layout after Base64 decoding: a 12-byte IV, then the ciphertext with its
            // 16-byte GCM tag at the end; for example, 40 decoded bytes give a 12-byte IV and 28
            // bytes that hold 12 bytes of text plus the tag.
            byte[] iv         = Arrays.copyOfRange(combined, 0, 12);
            // With fewer than 12 decoded bytes this range is inverted and copyOfRange throws,
            // which the catch turns into a RuntimeException.
            byte[] cipherBytes= Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used at encryption; a wrong key, a wrong
            // IV or altered bytes make doFinal throw instead of returning data.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 6: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high nibble first: "0aff" gives 0x0a and (byte)
     * 0xff, that is 10 and -1. An odd length makes charAt(i+1) throw on the last pair, and
     * Character.digit returns -1 for a non-hex character without raising anything.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len/2];
        for (int i=0; i<len; i+=2) {
            out[i/2] = (byte)((Character.digit(hex.charAt(i),16)<<4)
                    + Character.digit(hex.charAt(i+1),16));
        }
        return out;
    }

    /**
     * Main flow for Scenario 6:
     * 1) create plain5.txt
     * 2) generate an ML-KEM-512 key (asymmetric)
     * 3) export the key data => scenario5_keydata.json
     * 4) encrypt plain5.txt => enc5.bin, decrypt enc5.bin => dec5.txt
     * 5) compare dec5.txt with plain5.txt
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // The millisecond timestamp makes the key id differ from run to run, so each run asks for
        // a new id.
        String kid = "scenario5AsymKem512_" + System.currentTimeMillis();

        // 1) Create the plain file
        File plainFile = new File("plain5.txt");
        // FileWriter truncates any existing plain5.txt, so each run starts from the same known
        // text that the final comparison checks against.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(plainFile))) {
            writer.write("Hello scenario5 - Non-streaming encryption test (ML-KEM-512)!");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 6: Could not create plain5.txt: " + ioEx.getMessage());
            // Nothing later can run without the plaintext file, so this failure ends the process,
            // unlike the SDK and I/O errors caught below.
            System.exit(1);
        }
        System.out.println("SCENARIO 6: Plaintext file created: " + plainFile.getAbsolutePath());

        try {
            // 2) Generate the ML-KEM key
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("ML-KEM");
            spec.setAlg("ML-KEM-512");
            // The key has to exist on the service before export, encrypt and decrypt, because all
            // three refer to it only by kid.
            sdk.generateKey(spec);
            System.out.println("SCENARIO 6: Asymmetric (ML-KEM-512) key created, kid=" + kid);

            // 3) Export (download) the key data to JSON
            File exportedJson = new File("scenario5_keydata.json");
            sdk.exportKey(kid, exportedJson.getAbsolutePath());
            System.out.println("SCENARIO 6: Key data (JSON) exported -> " + exportedJson.getAbsolutePath());

            // 4) Encrypt the file (non-streaming)
            File encryptedFile = new File("enc5.bin");
            // Encrypt and decrypt use the same kid and receive only file paths, so the SDK reads
            // and writes the files itself; relative names resolve against the working directory.
            sdk.encryptFile(kid, plainFile.getAbsolutePath(), encryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 6: File encrypted (non-streaming) -> " + encryptedFile.getAbsolutePath());

            // 5) Decrypt the file (non-streaming)
            File decryptedFile = new File("dec5.txt");
            sdk.decryptFile(kid, encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 6: File decrypted (non-streaming) -> " + decryptedFile.getAbsolutePath());

            // 6) Compare original vs. decrypted content
            String originalText = Files.readString(plainFile.toPath());
            String decryptedText = Files.readString(decryptedFile.toPath());
            // Whole strings are compared; a mismatch is only reported, and the method still
            // returns normally.
            if (!originalText.equals(decryptedText)) {
                System.err.println("SCENARIO 6: Mismatch in decrypted text!");
            } else {
                System.out.println("SCENARIO 6: Success! Decrypted text matches original.");
            }

        } catch (AnkaSecureSdkException ex) {
            // SDK failures after the plaintext step are reported with the HTTP status and response
            // body but, unlike the earlier stages, do not call System.exit.
            System.err.println("SCENARIO 6: SDK error (HTTP " + ex.getStatusCode() + "): " + ex.getMessage());
            System.err.println("Response Body: " + ex.getResponseBody());
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 6: File I/O error: " + ioEx.getMessage());
        }
    }
}
