/*
 * Encrypts a sample file with ML-KEM-1024 using only the exported public key, then decrypts the
 * result through the key store by key id and compares the text with the original. Before that, it
 * loads configuration, decrypts stored credentials and authenticates. main runs loadProperties,
 * authenticate and runScenarioFlow in sequence, passing the Properties and then the SDK instance
 * forward. Setup failures exit with status 1. Failures during the flow are printed and main still
 * finishes.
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

public class ExampleScenario16 {
    public static void main(String[] args) {
        System.out.println("===== SCENARIO 16 START =====");
        System.out.println("Purpose: Demonstrate encrypt-file-publickey-stream (ML-KEM-1024), then decrypt-file-stream with kid.");
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);
        System.out.println("===== SCENARIO 16 END =====");
    }
    /**
     * Sources are tried in order: a cli.properties file in the working directory, the file named
     * by the cli.config system property, then the classpath resource. A nonexistent cli.config
     * file leads quietly to the resource, while a read error on an existing file exits with status
     * 1.
     */
    private static Properties loadProperties() {
        Properties props = new Properties();
        File localFile = new File("cli.properties");
        if (localFile.exists()) {
            try (InputStream input = new FileInputStream(localFile)) {
                props.load(input);
                System.out.println("SCENARIO 16: Properties loaded from local file: " + localFile.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("SCENARIO 16: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        } else {
            String configPath = System.getProperty("cli.config");
            if (configPath != null) {
                File configFile = new File(configPath);
                if (configFile.exists()) {
                    try (InputStream input = new FileInputStream(configFile)) {
                        props.load(input);
                        System.out.println("SCENARIO 16: Properties loaded from system property: " + configFile.getAbsolutePath());
                    } catch (IOException e) {
                        System.err.println("SCENARIO 16: Error loading properties from system property: " + e.getMessage());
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
        // A missing resource gives a null stream rather than an exception, so null must be tested
        // before load. try-with-resources tolerates the null.
        try (InputStream input = ExampleScenario16.class.getResourceAsStream("/cli.properties")) {
            if (input == null) {
                System.err.println("SCENARIO 16: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 16: Properties loaded from resource /cli.properties");
        } catch (IOException e) {
            System.err.println("SCENARIO 16: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }
    /**
     * Both encrypted credentials are decrypted with one key derived from client.uuid and
     * client.salt. The SDK is then created from the same properties and authenticated. Any failure
     * along the way exits with status 1.
     */
    private static AnkaSecureSdk authenticate(Properties props) {
        if (!isCliInitialized(props)) {
            System.err.println("SCENARIO 16: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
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
            System.err.println("SCENARIO 16: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // After System.exit this return never executes, but without it clientId and
            // clientSecret would not be definitely assigned and the code would not compile.
            return null;
        }
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 16: Authentication successful for clientId: " + clientId);
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 16: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }
        return sdk;
    }
    /**
     * client.salt is not part of this check. If it is missing, hexToBytes receives null during
     * derivation and the failure is caught in authenticate.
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
     * The uuid acts as the password for PBKDF2-HMAC-SHA256 with 150,000 iterations. The 256-bit
     * output gives a 32-byte AES-256 key. Exceptions are rewrapped as RuntimeException with the
     * original as cause.
     */
    private static byte[] deriveKey(String uuid, String saltHex) {
        try {
            byte[] saltBytes = hexToBytes(saltHex);
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150_000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 16: Key derivation failed: " + e.getMessage(), e);
        }
    }
    private static String decryptValue(String base64Cipher, byte[] key) {
        // An absent or blank value yields an empty string, not an exception.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            // Layout: 12-byte GCM IV followed by ciphertext and tag
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The first 12 decoded bytes are the IV and the rest is ciphertext with a 16-byte tag
            // at its end. For example, 30 decoded bytes leave 18 for the cipher and 2 bytes of
            // plaintext. Input under 12 bytes makes the following copyOfRange throw.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length of 128 bits must equal the one used at encryption. Authentication
            // failure makes doFinal throw AEADBadTagException instead of returning bytes.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("SCENARIO 16: Failed to decrypt: " + e.getMessage(), e);
        }
    }
    /**
     * Each pair of hex digits packs into one byte, high digit first. For "a0", 10 shifted left by
     * 4 gives 160, plus 0, giving 160, which wraps to -96 as a byte. An odd-length string makes
     * charAt(i + 1) throw.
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
     * This is a public-key round trip. Encryption gets algorithm and public key from the export
     * file, while decryption names the key only by kid. The texts match only if the export belongs
     * to the key named by kid. Export therefore has to follow generation, and the encrypted file
     * must be written before decryption reads it. Errors are printed and the method returns
     * normally.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk) {
        File dataFile = new File("scenario16_data.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile))) {
            writer.write("Scenario16 data: Testing encrypt-file-publickey-stream (ML-KEM-1024), then decrypt-file-stream with kid.");
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 16: Could not create scenario16_data.txt: " + ioEx.getMessage());
            System.exit(1);
        }
        // The millisecond suffix makes each run request a different key id.
        String kid = "scenario16Mlkem1024_" + System.currentTimeMillis();
        try {
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(kid);
            spec.setKty("ML-KEM");
            spec.setAlg("ML-KEM-1024");
            sdk.generateKey(spec);
            System.out.println("SCENARIO 16: Created ML-KEM-1024 key -> " + kid);
            Path exportedKeyJson = Path.of("scenario16_mlkem1024_export.json");
            sdk.exportKey(kid, exportedKeyJson.toAbsolutePath().toString());
            System.out.println("SCENARIO 16: Exported key JSON -> " + exportedKeyJson.toAbsolutePath());
            // The export is parsed into ImportKeySpec to supply kty, alg and the Base64 public
            // key.
            ImportKeySpec exportedData = readKeyDataFromFile(exportedKeyJson);
            String publicKeyBase64 = exportedData.getPublicKey();
            // IllegalStateException is a RuntimeException, so this guard lands in the last catch
            // below and is printed, not fatal.
            if (publicKeyBase64 == null || publicKeyBase64.isBlank()) {
                throw new IllegalStateException("Exported public key is empty or null. Cannot proceed with utility-stream encryption.");
            }
            File encryptedFile = new File("scenario16.enc");
            // Only public material is passed here: key type, algorithm and Base64 public key, with
            // input and output file paths.
            sdk.encryptFileUtilityStream(
                    exportedData.getKty(),
                    exportedData.getAlg(),
                    publicKeyBase64,
                    dataFile.getAbsolutePath(),
                    encryptedFile.getAbsolutePath()
            );
            System.out.println("SCENARIO 16: Encrypted file (utility-stream) -> " + encryptedFile.getAbsolutePath());
            File decryptedFile = new File("scenario16_dec.txt");
            sdk.decryptFileStream(kid, encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 16: Decrypted file (stream) -> " + decryptedFile.getAbsolutePath());
            // Files.readString decodes as UTF-8, while FileWriter wrote with the default charset.
            // The sample text is plain ASCII, so both decodings agree and the string comparison is
            // meaningful.
            String originalContent = Files.readString(dataFile.toPath());
            String decryptedContent = Files.readString(decryptedFile.toPath());
            // A mismatch is reported only and the process still completes.
            if (!originalContent.equals(decryptedContent)) {
                System.err.println("SCENARIO 16: Mismatch in decrypted content!");
            } else {
                System.out.println("SCENARIO 16: Success! Decrypted data matches the original.");
            }
        } catch (AnkaSecureSdkException ex) {
            System.err.println("SCENARIO 16: SDK error => " + ex.getMessage());
        } catch (IOException ioEx) {
            System.err.println("SCENARIO 16: File I/O error => " + ioEx.getMessage());
        } catch (RuntimeException rex) {
            System.err.println("SCENARIO 16: Runtime error => " + rex.getMessage());
        }
    }
    /**
     * Gson maps the export JSON into ImportKeySpec using the ZonedDateTime adapter for any such
     * field. The pretty-printing and escaping settings apply to output only, so they have no
     * effect on this parse.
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
     * The adapter reads and writes ZonedDateTime as ISO offset text, so the value must carry an
     * offset like Z or +02:00. Text without one makes deserialize throw DateTimeParseException.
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
