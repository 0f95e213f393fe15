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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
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

/**
 * <h1>Scenario14_RemoveAndListKeys</h1>
 *
 * <p>
 * This scenario demonstrates how to list keys, generate a key, export it to a JSON file,
 * remove it from the key management system, re-import the same key data from the JSON file,
 * and then retrieve license information.
 * </p>
 *
 * <h2>Use Case:</h2>
 * <ul>
 * <li> This scenario shows how to remove a key from the system while retaining a copy of
 * its public data, by exporting, removing, and then re-importing a key from a file.</li>
 * </ul>
 *
 * <h2>Prerequisites:</h2>
 * <ul>
 * <li>For this scenario to run successfully, authentication via
 * {@link AnkaSecureSdk#authenticateApplication(String, String)} must succeed.</li>
 * </ul>
 *
 * <h2>Operations Demonstrated:</h2>
 * <ul>
 * <li> {@link AnkaSecureSdk#authenticateApplication(String, String)}</li>
 * <li> <strong>Key Management:</strong>
 * <ul>
 * <li> {@link AnkaSecureSdk#listKeys()} </li>
 * <li> {@link AnkaSecureSdk#generateKey(GenerateKeySpec)} </li>
 * <li> {@link AnkaSecureSdk#exportKey(String, String)} </li>
 * <li> {@link AnkaSecureSdk#removeKey(String)} </li>
 * <li> {@link AnkaSecureSdk#importKey(ImportKeySpec)} </li>
 * <li> {@link AnkaSecureSdk#getLicenseInfo(String)}</li>
 * </ul></li>
 * </ul>
 *
 * <h2>Configuration:</h2>
 * <p>
 * Configuration is loaded from the <strong>cli.properties</strong> file. The secure credentials
 * (clientIdEnc and clientSecretEnc) must be correctly defined within this file.
 * </p>
 */
public class ExampleScenario14
{

    public static void main(String[] args)
    {
        System.out.println("===== SCENARIO 14 START =====");
        System.out.println("Purpose: List keys, generate an ML-KEM-768 key, export/remove/re-import it, then get license info.");
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);
        System.out.println("===== SCENARIO 14 END =====");
    }

    /**
     * Loads properties from a local file, a system property-defined file, or the classpath.
     */
    private static Properties loadProperties()
    {
        // Sources are tried in this order: local cli.properties, then -Dcli.config, then the
        // classpath resource. The first found wins.
        Properties props = new Properties();
        File localFile = new File("cli.properties");

        if (localFile.exists())
        {
            try (InputStream input = new FileInputStream(localFile))
            {
                props.load(input);
                System.out.println("SCENARIO 14: Properties loaded from local file: " + localFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                System.err.println("SCENARIO 14: Error loading properties from local file: " + e.getMessage());
                System.exit(1);
            }
        }
        else
        {
            String configPath = System.getProperty("cli.config");
            if (configPath != null)
            {
                File configFile = new File(configPath);
                if (configFile.exists())
                {
                    try (InputStream input = new FileInputStream(configFile))
                    {
                        props.load(input);
                        System.out.println("SCENARIO 14: Properties loaded from system property: " + configFile.getAbsolutePath());
                    }
                    catch (IOException e)
                    {
                        System.err.println("SCENARIO 14: Error loading properties from system property: " + e.getMessage());
                        System.exit(1);
                    }
                }
                else
                {
                    // A -Dcli.config path that does not exist falls back to the classpath without
                    // any message.
                    loadFromResource(props);
                }
            }
            else
            {
                loadFromResource(props);
            }
        }
        return props;
    }

    private static void loadFromResource(Properties props)
    {
        try (InputStream input = ExampleScenario14.class.getResourceAsStream("/cli.properties"))
        {
            if (input == null)
            {
                // A null stream means the resource is absent. The process exits before props.load
                // could receive null.
                System.err.println("SCENARIO 14: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 14: Properties loaded from resource /cli.properties");
        }
        catch (IOException e)
        {
            System.err.println("SCENARIO 14: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Authenticates the SDK using decrypted credentials from the properties.
     */
    private static AnkaSecureSdk authenticate(Properties props)
    {
        if (!isCliInitialized(props))
        {
            System.err.println("SCENARIO 14: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
            System.exit(1);
        }

        String uuid = props.getProperty("client.uuid");
        String salt = props.getProperty("client.salt");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        String clientId;
        String clientSecret;
        try
        {
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        }
        catch (Exception e)
        {
            System.err.println("SCENARIO 14: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            // Unreachable after System.exit, but it keeps clientId and clientSecret definitely
            // assigned for the compiler.
            return null; // Should not reach here
        }

        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try
        {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 14: Authentication successful for clientId: " + clientId);
        }
        catch (AnkaSecureSdkException ex)
        {
            System.err.println("SCENARIO 14: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }

        return sdk;
    }

    private static boolean isCliInitialized(Properties props)
    {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        return (uuid != null && !uuid.isBlank() && encId != null && !encId.isBlank() && encSec != null && !encSec.isBlank());
    }

    private static byte[] deriveKey(String uuid, String saltHex)
    {
        try
        {
            byte[] saltBytes = hexToBytes(saltHex);
            // Must match the parameters used when the credentials were encrypted: the uuid as
            // password, 150,000 iterations and a 256-bit key.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150_000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        }
        catch (Exception e)
        {
            throw new RuntimeException("SCENARIO 14: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key)
    {
        if (base64Cipher == null || base64Cipher.isBlank()) return "";
        try
        {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The first 12 bytes are the GCM IV. The rest is ciphertext followed by the 128-bit
            // tag, which doFinal verifies.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new RuntimeException("SCENARIO 14: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex)
    {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Each pair of hex digits forms one byte. For example, "a0" gives (10 << 4) + 0 = 160,
            // stored as (byte) -96.
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * The main logic flow for this scenario.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk)
    {
        // 1) List existing keys
        String keyList = sdk.listKeys();
        System.out.println("[SCENARIO 14] Existing keys:\n" + keyList);

        // 2) Generate a key with alg = "ML-KEM-768"
        String testKid = "scenario14Kem768_" + System.currentTimeMillis();
        GenerateKeySpec spec = new GenerateKeySpec();
        spec.setKid(testKid);
        // kty names the key family and alg the specific parameter set within it.
        spec.setKty("ML-KEM");
        spec.setAlg("ML-KEM-768");

        try
        {
            sdk.generateKey(spec);
            System.out.println("SCENARIO 14: Created ML-KEM-768 key -> " + testKid);

            // 3) Export the key data to a file
            Path exportedJson = Path.of("scenario14_pub.json");
            // Export has to happen before removal. After removeKey the key can no longer be read
            // back from the system.
            sdk.exportKey(testKid, exportedJson.toAbsolutePath().toString());
            System.out.println("SCENARIO 14: Exported key data -> " + exportedJson.toAbsolutePath());

            // 4) Remove the key from the system
            sdk.removeKey(testKid);
            System.out.println("SCENARIO 14: Removed key -> " + testKid);

            // 5) Re-import the key from the exported JSON file
            ImportKeySpec rawExportedData = readKeyDataFromFile(exportedJson);
            rawExportedData.setKid(testKid);
            // Clearing the private key means only public material goes into the import.
            rawExportedData.setPrivateKey(null); // Explicitly null for public key import

            sdk.importKey(rawExportedData);
            System.out.println("SCENARIO 14: Re-imported public key as -> " + testKid);

            // 6) Demonstrate getLicenseInfo
            String licenseSummary = sdk.getLicenseInfo("myAppId");
            System.out.println("[SCENARIO 14] License Info:\n" + licenseSummary);
        }
        catch (AnkaSecureSdkException ex)
        {
            // Failures are reported, not fatal, so main still prints the END banner.
            System.err.println("SCENARIO 14: SDK error => " + ex.getMessage());
        }
        catch (IOException e)
        {
            System.err.println("SCENARIO 14: I/O error => " + e.getMessage());
        }
    }

    /**
     * Parse a JSON file from the `exportKey` command into an ImportKeySpec.
     *
     * @param jsonPath Path to the exported JSON file.
     * @return An ImportKeySpec object.
     * @throws IOException if reading the file fails.
     */
    private static ImportKeySpec readKeyDataFromFile(Path jsonPath) throws IOException
    {
        try (Reader reader = new FileReader(jsonPath.toFile()))
        {
            // Disabling HTML escaping and pretty printing affect only serialisation. When parsing,
            // only the ZonedDateTime adapter matters.
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .setPrettyPrinting()
                    .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter())
                    .create();
            // Gson returns null for an empty file, and the caller then dereferences the result.
            return gson.fromJson(reader, ImportKeySpec.class);
        }
    }

    /**
     * Custom Gson adapter for handling ZonedDateTime serialization/deserialization.
     */
    private static class ZonedDateTimeAdapter implements JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime>
    {
        /**
         * Reads and writes date-times as ISO-8601 with an offset. Text without an offset such as
         * "+01:00" or "Z" throws DateTimeParseException.
         */
        @Override
        public ZonedDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            return ZonedDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }

        @Override
        public JsonElement serialize(ZonedDateTime src, Type typeOfSrc, JsonSerializationContext context)
        {
            // Only the offset is written, not a region ID. A value read back therefore carries a
            // fixed-offset zone.
            return new JsonPrimitive(src.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }
    }
}
