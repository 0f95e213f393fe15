/*
 * Runs a demo that signs a text file with an RSA-2048 key, re-signs it under a new FALCON-1024 key
 * and verifies the result, all through the SDK's streaming calls. main loads properties,
 * authenticates and then runs the flow. The properties supply both the SDK configuration and the
 * encrypted client id and secret. Credentials are recovered by deriving an AES-256 key from the
 * stored uuid and hex salt with PBKDF2 and opening each AES-GCM value. The flow chains its
 * outputs: both kids and the RSA signature file feed the re-sign call, and its output is verified
 * with the new kid.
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
 * ExampleScenario12.java
 *
 * Demonstrates:
 *  1) Sign a file with RSA-2048 (streaming)
 *  2) Re-sign that same file from RSA-2048 to FALCON-1024 (resignFileStream)
 *  3) Verify the newly produced signature with FALCON-1024
 */
public class ExampleScenario12 {

    public static void main(String[] args) {
        System.out.println("===== SCENARIO 12 START =====");
        System.out.println("Purpose: Re-sign a file from RSA-2048 to FALCON-1024 (streaming).");

        // loadProperties always returns filled properties or exits, so authenticate can read them
        // directly.
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);

        System.out.println("===== SCENARIO 12 END =====");
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        // The first existing source wins: the working-directory cli.properties, then the
        // cli.config system property path, then the classpath resource. A read error in whichever
        // is chosen exits with code 1.
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 12: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 12: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                // When cli.config names a file that does not exist, the classpath resource is
                // tried instead of stopping.
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 12: Properties loaded from system property: " 
                                           + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 12: Error loading properties from system property: "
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
        try (InputStream input = ExampleScenario12.class.getResourceAsStream("/cli.properties")) {
            // A null stream means the classpath has no /cli.properties; exiting first keeps
            // props.load from getting null.
            if (input == null) {
                System.err.println("SCENARIO 12: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 12: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 12: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    private static AnkaSecureSdk authenticate(Properties props) {
        // Requires non-blank client.uuid, clientIdEnc and clientSecretEnc. client.salt is not
        // checked, so its absence shows up as a key-derivation error handled in the catch below.
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 12: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try {
            // Both encrypted values are opened with this single derived key, so they must share
            // one uuid and salt.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        } catch (Exception e) {
            System.err.println("SCENARIO 12: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Needed only for definite assignment: the compiler does not know System.exit never
            // returns.
            return null;
        }

        // Authentication must succeed before the flow's key operations; a failure here exits with
        // code 1.
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 12: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 12: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }

    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        // Each value must be present and contain a non-whitespace character; a value of only
        // spaces is rejected like a missing key.
        return (uuid != null && !uuid.isBlank())
            && (encId != null && !encId.isBlank())
            && (encSec != null && !encSec.isBlank());
    }

    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            // 150000 PBKDF2-HMAC-SHA256 iterations with a 256-bit output give a 32-byte AES key.
            // Errors, including a null uuid or salt, come back as RuntimeException and are caught
            // by authenticate.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 12: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key) {
        // An absent or blank encrypted value yields an empty string rather than an exception.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The layout is a 12-byte nonce, then ciphertext whose last 16 bytes are the 128-bit
            // GCM tag. An 8-byte secret, for example, decodes from 12 + 8 + 16 = 36 bytes.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            // Tag checking happens in doFinal, so a mismatched key or tampered input throws here
            // instead of returning wrong text.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 12: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Each pair of hex digits becomes one byte, high digit first. For example, "1f" gives (1
        // << 4) + 15 = 31.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * The actual Scenario 12 flow:
     *  1) Create doc12.txt
     *  2) Generate RSA-2048 key, sign doc12.txt => doc12_old.sig
     *  3) Generate FALCON-1024 key
     *  4) Re-sign doc12.txt => doc12_new.sig (RSA-2048 -> FALCON-1024)
     *  5) Verify the new signature with FALCON-1024
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        // 1) Create doc12.txt
        File dataFile = new File("doc12.txt");
        // Overwrites any earlier doc12.txt. Since every later step signs or verifies this file,
        // failing to write it exits.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile))) {
            writer.write("Scenario12 data: re-sign from RSA-2048 to FALCON-1024 (streaming).");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 12: Could not write doc12.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 12: Data file created: " + dataFile.getAbsolutePath());

        try {
            // 2) Generate RSA-2048 key, do streaming sign => doc12_old.sig
            String oldKid = "scenario12RSA2048_" + System.currentTimeMillis();
            GenerateKeySpec oldSpec = new GenerateKeySpec();
            oldSpec.setKid(oldKid);
            oldSpec.setKty("RSA");
            oldSpec.setAlg("RSA-2048");
            sdk.generateKey(oldSpec);
            System.out.println("SCENARIO 12: RSA-2048 key generated, kid = " + oldKid);

            File oldSig = new File("doc12_old.sig");
            // Streaming sign writes the RSA signature to doc12_old.sig, which the re-sign step
            // below takes as input.
            sdk.signFileStream(oldKid, dataFile.getAbsolutePath(), oldSig.getAbsolutePath());
            System.out.println("SCENARIO 12: File signed with RSA-2048 (streaming), signature file: " + oldSig.getAbsolutePath());

            // 3) Generate FALCON-1024
            String newKid = "scenario12Falcon1024_" + System.currentTimeMillis();
            GenerateKeySpec newSpec = new GenerateKeySpec();
            newSpec.setKid(newKid);
            newSpec.setKty("FALCON");
            newSpec.setAlg("FALCON-1024");
            sdk.generateKey(newSpec);
            System.out.println("SCENARIO 12: FALCON-1024 key generated, kid = " + newKid);

            // 4) Re-sign => doc12_new.sig, from oldKid (RSA-2048) to newKid (FALCON-1024)
            File newSig = new File("doc12_new.sig");
            // The argument order is old kid, new kid, old signature, data file, output file. The
            // old signature and data must match the RSA key for the re-sign to take the FALCON key
            // as its target.
            sdk.resignFileStream(
                oldKid,
                newKid,
                oldSig.getAbsolutePath(),
                dataFile.getAbsolutePath(),
                newSig.getAbsolutePath()
            );
            System.out.println("SCENARIO 12: File re-signed from RSA-2048 to FALCON-1024, new signature file: "
                               + newSig.getAbsolutePath());

            // 5) Verify => using kid=newKid (FALCON-1024)
            boolean isValid = sdk.verifySignatureStream(newKid, dataFile.getAbsolutePath(), newSig.getAbsolutePath());
            System.out.println("SCENARIO 12: New signature valid? " + isValid);

            if (!isValid) {
                System.err.println("SCENARIO 12: Re-sign verification failed!");
            } else {
                System.out.println("SCENARIO 12: Success! Re-signed signature is valid (streaming).");
            }

        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 12: SDK error => HTTP code=" + ex.getStatusCode()
                               + ", Message=" + ex.getMessage());
            System.err.println("SCENARIO 12: Response Body: " + ex.getResponseBody());
        } catch (RuntimeException ioEx) {
            System.err.println("SCENARIO 12: File I/O error => " + ioEx.getMessage());
        }
    }
}
