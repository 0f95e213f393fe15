/*
 * Runs a one-shot demonstration that signs a freshly written text file with a newly generated
 * Dilithium5 key and checks the signature against the key's exported public part. Before that, it
 * loads client configuration, decrypts the stored client credentials locally and authenticates an
 * SDK session. main calls loadProperties, authenticate and runScenarioFlow in that order, and the
 * SDK instance from authenticate is the only state handed on. Configuration and authentication
 * failures end the process with exit status 1. Failures inside the scenario flow are only printed,
 * so the closing banner still appears.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ExampleScenario15 {
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 15 START =====");
        System.out.println("Purpose: Sign a file with Dilithium5 (streaming), then verify via utility-stream with the exported public key.");
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);
        System.out.println("===== SCENARIO 15 END =====");
    }
    /**
     * The first match wins: cli.properties in the working directory, then the path in the
     * cli.config system property, then the classpath resource. A cli.config path that does not
     * exist silently falls back to the resource, while a file that exists but cannot be read ends
     * the process.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 15: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 15: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 15: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 15: Error loading properties from system property: " + e.getMessage());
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
        // getResourceAsStream yields null instead of throwing when the resource is absent, hence
        // the explicit check before load; try-with-resources accepts the null and simply skips
        // closing it.
        try (InputStream input = ExampleScenario15.class.getResourceAsStream("/cli.properties")) {
            if (input == null) {
                System.err.println("SCENARIO 15: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 15: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 15: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }
    /**
     * The credentials are stored encrypted. The AES key is rebuilt from client.uuid and
     * client.salt and both values are decrypted with it. Only then is the SDK built from the same
     * properties and asked to authenticate.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 15: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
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
            System.err.println("SCENARIO 15: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // This line is not reached at run time after System.exit, but the compiler requires it
            // because clientId and clientSecret are not definitely assigned on this path.
            return null;
        }
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 15: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 15: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }
    /**
     * Only the uuid and the two encrypted values are required. client.salt is not checked, so a
     * missing salt shows up later as a key derivation failure (hexToBytes gets null) and ends the
     * process through the catch in authenticate.
     */
    private static boolean isCliInitialized(Properties props) {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        return (uuid != null && !uuid.isBlank()
                && encId != null && !encId.isBlank()
                && encSec != null && !encSec.isBlank());
    }
    /**
     * PBKDF2 with HMAC-SHA256 runs 150,000 iterations over the uuid as password and produces 256
     * bits. That 32-byte result becomes an AES-256 key in decryptValue. Any failure, including a
     * null uuid or salt, is rethrown unchecked with its cause kept.
     */
    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150_000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 15: Key derivation failed: " + e.getMessage(), e);
        }
    }
    private static String decryptValue(String base64Cipher, byte[] key) {
        // Missing or blank input decrypts to an empty string instead of failing.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            // Layout: 12-byte GCM IV followed by ciphertext and tag
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // Example: a 40-byte decoded value gives bytes 0 to 11 as IV and 28 bytes for the
            // cipher, whose last 16 are the GCM tag, leaving 12 bytes of plaintext. Fewer than 12
            // decoded bytes make the next copyOfRange throw, because its start lies past the end.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting. A wrong key, wrong
            // IV or altered bytes make doFinal throw AEADBadTagException rather than return
            // garbage.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 15: Failed to decrypt: " + e.getMessage(), e);
        }
    }
    /**
     * Each two hex characters make one byte. For "1f", digit('1') = 1 shifted left by 4 gives 16,
     * plus digit('f') = 15, giving 31. Input must have even length, since an odd length makes
     * charAt(i + 1) throw on the last pair.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }
    /**
     * Steps must run in this order. The export must follow generation, because verification takes
     * algorithm and public key from the export file rather than naming the kid. The signature file
     * must be written before it is read back. Errors after the data file exists are printed and
     * the method returns normally.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        File dataFile = new File("scenario15_data.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile))) {
            writer.write("Scenario15 data: Testing signing with Dilithium5, then verify via utility-stream using exported public key.");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 15: File I/O error -> " + ioEx.getMessage());
            System.exit(1);
        }
        System.out.println("SCENARIO 15: Data file created -> " + dataFile.getAbsolutePath());
        // The epoch-millisecond suffix gives each run a different key id, for example
        // scenario15Dil5_ followed by the current time.
        String kid = "scenario15Dil5_" + System.currentTimeMillis();
        try {
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("DILITHIUM");
            spec.setAlg("Dilithium5");
            sdk.generateKey(spec);
            System.out.println("SCENARIO 15: Created Dilithium5 key -> " + kid);
            Path exportedKeyJson = Path.of("scenario15_dil5_export.json");
            sdk.exportKey(kid, exportedKeyJson.toAbsolutePath().toString());
            System.out.println("SCENARIO 15: Exported key JSON -> " + exportedKeyJson.toAbsolutePath());
            File signatureFile = new File("scenario15.sig");
            sdk.signFileStream(kid, dataFile.getAbsolutePath(), signatureFile.getAbsolutePath());
            System.out.println("SCENARIO 15: File signed (streaming) -> " + signatureFile.getAbsolutePath());
            // Verification inputs come only from the export parsed as ImportKeySpec, so a passing
            // check shows that the exported public key matches the key that signed.
            ImportKeySpec exportedData = readKeyDataFromFile(exportedKeyJson);
            byte[] signatureBytes = Files.readAllBytes(signatureFile.toPath());
            // The raw signature bytes are Base64-encoded because the verification call takes the
            // signature as a string alongside the path of the data file.
            String signatureBase64 = Base64.getEncoder().encodeToString(signatureBytes);
            boolean isValid = sdk.verifySignatureUtilityStream(
                    exportedData.getKty(),
                    exportedData.getAlg(),
                    exportedData.getPublicKey(),
                    signatureBase64,
                    dataFile.getAbsolutePath()
            );
            System.out.println("SCENARIO 15: Utility-stream verification result -> " + isValid);
            // A false result is only reported and the process still ends normally.
            if (!isValid) {
                System.err.println("SCENARIO 15: Signature verification failed!");
            } else {
                System.out.println("SCENARIO 15: Success! Verified signature via utility-stream with exported public key.");
            }
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 15: SDK error => " + ex.getMessage());
        } catch (RuntimeException rex) {
            System.err.println("SCENARIO 15: Runtime error => " + rex.getMessage());
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 15: File I/O error => " + ioEx.getMessage());
        }
    }
    /**
     * Gson maps the export JSON onto ImportKeySpec, and the registered adapter handles any
     * ZonedDateTime field. Pretty printing and disabled HTML escaping affect only writing, so they
     * change nothing for this read. FileReader decodes with the platform default charset.
     */
    private static ImportKeySpec readKeyDataFromFile(Path jsonPath) throws IOException {
        try (Reader reader = new FileReader(jsonPath.toFile())) {
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .setPrettyPrinting()
                    .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter())
                    .create();
            return gson.fromJson(reader, ImportKeySpec.class);
        }
    }
    /**
     * ZonedDateTime values are read from and written as ISO text with an explicit offset such as
     * +01:00. Text without an offset makes parse throw DateTimeParseException.
     */
    private static class ZonedDateTimeAdapter implements JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {
        @Override
        public ZonedDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return ZonedDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        @Override
        public JsonElement serialize(ZonedDateTime src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }
    }
}
