/*
 * Command-line front end that turns one argument vector into one AnkaSecureSdk call and maps the
 * outcome to a process exit code. main handles the help and version flags, checks the command
 * name, and loads a properties file. Then it either runs init, which encrypts client credentials
 * under a PBKDF2-derived AES-GCM key and writes them back, or decrypts those stored credentials,
 * authenticates, and dispatches to a per-command handler. Each handler pairs with a parser that
 * collects "--flag value" pairs into a map, and SDK failures go through handleError, which turns
 * status codes into messages from the "messages" bundle.
 */
package co.alvovio.ankasecure.core.cli;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.Pkcs12ImportSpec;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything here is static and shares only the bundle and the two loggers. Each run handles a
 * single command and ends through System.exit instead of returning from main.
 */
public class AnkaSecureCLI {

    /**
     * Printed only for a lone --version argument.
     */
    private static final String CLI_VERSION = "1.2.0";

    /**
     * Resolved when the class initializes. Every getString below throws MissingResourceException
     * if its key is absent from the bundle.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("messages");
    /**
     * Receives short, user-facing error lines. devLogger gets stack traces at trace level and the
     * detailed line that handleError writes for every SDK failure.
     */
    private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
    private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

    // Exit codes as constants
    private static final int EXIT_SUCCESS = 0;
    /**
     * Used for usage-type failures: no properties file found, CLI not initialized, init refused
     * without --force, missing silent-mode credentials, and blank PKCS#12 kid or file values.
     */
    private static final int EXIT_INVALID_ARGUMENTS = 1;
    /**
     * Returned only when a command name is rejected by isKnownCommand or falls to the default
     * branch of the dispatch switch.
     */
    private static final int EXIT_COMMAND_NOT_FOUND = 2;
    /**
     * Covers failures after the command name is accepted: config load errors, init and
     * authentication errors, SDK errors, and any exception escaping a handler. This includes the
     * IllegalArgumentException that parsers throw for missing flags, so those end with 3, not 1.
     */
    private static final int EXIT_EXECUTION_ERROR = 3;

    // Crypto constants for init command
    private static final String CRYPTO_ALGORITHM = "AES";
    /**
     * encryptValue and decryptValue must agree on this transformation and on the 12-byte IV
     * prefix; values written under one cannot be read under another.
     */
    private static final String CRYPTO_MODE = "AES/GCM/NoPadding";
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * Used both when init stores credentials and when loadAndAuthenticate reads them. Changing it
     * yields a different key for existing files, so decrypting their stored credentials fails.
     */
    private static final int PBKDF2_ITERATIONS = 150000;
    /**
     * Requested PBKDF2 output length; 256 bits gives the 32-byte AES key.
     */
    private static final int AES_KEY_SIZE_BITS = 256;
    /**
     * GCM tag size: each encrypted value grows by 16 bytes over its plaintext, before the IV is
     * prepended.
     */
    private static final int GCM_TAG_LENGTH_BITS = 128;

    /**
     * The order of checks matters. Help and version come first so they need no config, the name
     * check comes before config loading so a typo needs no file, and init runs before the
     * initialization check because it creates what that check looks for. Authentication runs
     * before any SDK command.
     */
    public static void main(String[] args) {

        // Check for help flag first (work even if no other args)
        if (args.length == 1 && ("--help".equals(args[0]) || "help".equals(args[0]))) {
            showUsage();
            System.exit(EXIT_SUCCESS);
        }

        // An empty argument list is treated like a help request, exiting 0 rather than with an
        // error.
        if (args.length < 1) {
            showUsage();
            System.exit(EXIT_SUCCESS);
        }

        // Support for '--version' => prints version
        if (args.length == 1 && "--version".equals(args[0])) {
            System.out.println("AnkaSecureCLI version: " + CLI_VERSION);
            System.exit(EXIT_SUCCESS);
        }

        // Only args[0] names the command; every parser below starts scanning at index 1, so the
        // name is never read as a flag.
        String command = args[0];

        // first check if it is a known command
        if (!isKnownCommand(command)) {
            // The message comes from the "unknownCommand" bundle key with the given name inserted,
            // then full usage follows.
            System.out.println(MessageFormat.format(messages.getString("unknownCommand"), command));
            showUsage();
            System.exit(EXIT_COMMAND_NOT_FOUND);
        }

        // Check if '--config-path=<file>' is present in the command line arguments
        String overrideConfigPath = parseConfigPathFlag(args);

        // 1) Load cli.properties (honouring override or system property or default "cli.properties")
        Properties cliProps = loadPropertiesOrExit(overrideConfigPath);

        // If the command is "init", handle it immediately and exit after completion
        if ("init".equals(command)) {
            // System.exit does not return, so the catch only sees a RuntimeException thrown out of
            // handleInit, such as a key derivation, encryption or file write failure, which ends
            // as code 3.
            try {
                handleInit(args, cliProps);
                System.exit(EXIT_SUCCESS);
            } catch (RuntimeException e) {
                devLogger.trace("Error during init command", e);
                userLogger.error(
                        MessageFormat.format(messages.getString("errorExecutingCommandShort"), e.getMessage())
                );
                System.exit(EXIT_EXECUTION_ERROR);
            }
        }

        // Check if CLI is initialized
        if (!isCliInitialized(cliProps)) {
            System.err.println(messages.getString("cliNotInitialized"));
            System.err.println(messages.getString("cliRunInitFirst"));
            System.exit(EXIT_INVALID_ARGUMENTS);
        }

        // Authenticate with stored credentials
        try {
            loadAndAuthenticate(cliProps);
        } catch (RuntimeException re) {
            devLogger.trace("Authentication failed", re);
            userLogger.error(
                    MessageFormat.format(messages.getString("errorExecutingCommandShort"), re.getMessage())
            );
            System.exit(EXIT_EXECUTION_ERROR);
        }

        // 3) Instantiate the SDK and dispatch
        try {
            // Built from the same properties used for authentication; each handler receives this
            // instance and performs its SDK operation on it.
            AnkaSecureSdk sdk = new AnkaSecureSdk(cliProps);

            // Case labels must match isKnownCommand. "init" has no case because its branch above
            // always exits.
            switch (command) {
                case "generate-key":
                    handleGenerateKey(args, sdk);
                    break;
                case "import-key":
                    handleImportKey(args, sdk);
                    break;
                case "import-key-pkcs12":
                    handleImportKeyPkcs12(args, sdk);
                    break;
                case "list-keys":
                    handleListKeys(sdk);
                    break;
                case "export-key":
                    handleExportKey(args, sdk);
                    break;
                case "remove-key":
                    handleRemoveKey(args, sdk);
                    break;
                case "revoke-key":
                    handleRevokeKey(args, sdk);
                    break;
                case "get-supported-algorithms":
                    handleGetSupportedAlgorithms(sdk);
                    break;
                case "encrypt-file":
                    handleEncryptFile(args, sdk);
                    break;
                case "decrypt-file":
                    handleDecryptFile(args, sdk);
                    break;
                case "sign-file":
                    handleSignFile(args, sdk);
                    break;
                case "verify-signature":
                    handleVerifySignature(args, sdk);
                    break;
                case "reencrypt-file":
                    handleReencryptFile(args, sdk);
                    break;
                case "resign-file":
                    handleResignFile(args, sdk);
                    break;
                case "encrypt-file-stream":
                    handleEncryptFileStream(args, sdk);
                    break;
                case "decrypt-file-stream":
                    handleDecryptFileStream(args, sdk);
                    break;
                case "sign-file-stream":
                    handleSignFileStream(args, sdk);
                    break;
                case "verify-signature-stream":
                    handleVerifySignatureStream(args, sdk);
                    break;
                case "resign-file-stream":
                    handleResignFileStream(args, sdk);
                    break;
                case "reencrypt-file-stream":
                    handleReencryptFileStream(args, sdk);
                    break;
                case "encrypt-file-publickey-stream":
                    handleEncryptFilePublicKeyStream(args, sdk);
                    break;
                case "verify-signature-publickey-stream":
                    handleVerifySignaturePublicKeyStream(args, sdk);
                    break;
                case "get-license-info":
                    handleGetLicenseInfo(args, sdk);
                    break;
                // Reached only if a name passes isKnownCommand but has no case here.
                default:
                    // Unknown command in dispatch
                    System.out.println(MessageFormat.format(messages.getString("unknownCommand"), command));
                    showUsage();
                    System.exit(EXIT_COMMAND_NOT_FOUND);
            }

            // Handlers that fail call System.exit themselves, so reaching this line means the
            // handler returned normally. For the verify commands this includes a signature
            // reported as invalid.
            System.exit(EXIT_SUCCESS);

        } catch (Exception e) {
            // Catches what handlers let escape. This includes IllegalArgumentException from
            // parsers, NumberFormatException from numeric options, and the directory error that
            // export-key throws outside its own catch.
            devLogger.trace("Unhandled exception in CLI command: {}", command, e);
            userLogger.error(
                    MessageFormat.format(messages.getString("errorExecutingCommandShort"), e.getMessage())
            );
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    /**
     * Check if the command is recognized.
     */
    private static boolean isKnownCommand(String command) {
        // List all recognized commands
        switch (command) {
            // This list must stay aligned with the dispatch switch in main and with showUsage. A
            // name added only here exits 2 through the default branch; one added only to the
            // switch is rejected before dispatch.
            case "init":
            case "generate-key":
            case "import-key":
            case "import-key-pkcs12":
            case "list-keys":
            case "export-key":
            case "remove-key":
            case "revoke-key":
            case "get-supported-algorithms":
            case "encrypt-file":
            case "decrypt-file":
            case "sign-file":
            case "verify-signature":
            case "reencrypt-file":
            case "resign-file":
            case "encrypt-file-stream":
            case "decrypt-file-stream":
            case "sign-file-stream":
            case "verify-signature-stream":
            case "resign-file-stream":
            case "reencrypt-file-stream":
            case "encrypt-file-publickey-stream":
            case "verify-signature-publickey-stream":
            case "get-license-info":
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks for a --config-path=<filename> argument and returns it (or null if not present).
     */
    private static String parseConfigPathFlag(String[] args) {
        // Returns the first occurrence with a non-blank value, or null. split with limit 2 keeps
        // any later '=' in the path, so "--config-path=a=b.properties" yields "a=b.properties",
        // while "--config-path=" is skipped.
        for (String arg : args) {
            if (arg.startsWith("--config-path=")) {
                String[] parts = arg.split("=", 2);
                if (parts.length == 2 && !parts[1].isBlank()) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    /**
     * Load properties, or exit if not found or if loading fails.
     */
    private static Properties loadPropertiesOrExit(String overrideConfigPath) {
        // Precedence is the command-line flag, then the cli.config system property, then
        // cli.properties in the working directory. With both -Dcli.config=a.properties and
        // --config-path=b.properties, b.properties is loaded.
        String configLocation = System.getProperty("cli.config");

        if (overrideConfigPath != null && !overrideConfigPath.isEmpty()) {
            configLocation = overrideConfigPath;
        }

        try {
            if (configLocation != null && !configLocation.isEmpty()) {
                return loadCliProperties(configLocation);
            } else {
                // fallback to default cli.properties if exists
                File localPropsFile = new File("cli.properties");
                // The default file is used only if it exists. No file at all is a usage error
                // (exit 1); a file that exists but fails to load exits 3.
                if (localPropsFile.exists()) {
                    return loadCliProperties("cli.properties");
                }
                // not found => message from bundles, then exit with code 1
                userLogger.error(messages.getString("missingCliProperties"));
                System.exit(EXIT_INVALID_ARGUMENTS);
            }
        } catch (Exception e) {
            // if fails to load => error => exit non-zero
            userLogger.error(
                    MessageFormat.format(messages.getString("unableLoadCliProperties"), configLocation),
                    e
            );
            // Reached for a JoranException from the logging reconfiguration or a runtime error
            // during loading. Plain I/O errors are handled inside loadCliProperties, which exits
            // on its own.
            System.exit(EXIT_EXECUTION_ERROR);
        }
        // System.exit never returns, but the compiler still requires a return value on this path.
        return null; // won't reach
    }

    /**
     * Checks if we have (client.uuid, clientIdEnc, clientSecretEnc)
     * enough to consider CLI initialized.
     */
    private static boolean isCliInitialized(Properties props) {
        // Blank counts as missing. A file where init stored an empty encrypted value (empty input
        // encrypts to "") therefore reads as uninitialized.
        String uuid = props.getProperty("client.uuid");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");
        return (uuid != null && !uuid.isBlank() &&
                encClientId != null && !encClientId.isBlank() &&
                encClientSecret != null && !encClientSecret.isBlank());
    }

    /**
     * Implementation of 'init' command
     */
    private static void handleInit(String[] args, Properties cliProps) {
        // Parse init parameters from args
        Map<String, String> p = parseInitParams(args);
        // The flags carry no value on the command line; parseInitParams stores the string "true"
        // when they are present, and absence defaults to false.
        boolean force = Boolean.parseBoolean(p.getOrDefault("force", "false"));
        boolean silent = Boolean.parseBoolean(p.getOrDefault("silent", "false"));

        // Determine whether CLI is already initialized
        boolean alreadyInitialized = isCliInitialized(cliProps);
        // With --force, existing credentials are replaced. Without it the run stops with exit 1,
        // and silent mode only suppresses the two explanatory lines.
        if (alreadyInitialized && !force) {
            if (!silent) {
                System.err.println(messages.getString("cliAlreadyInitialized"));
                System.err.println(messages.getString("cliUseForceToOverwrite"));
            }
            System.exit(EXIT_INVALID_ARGUMENTS);
        }

        // If silent mode is enabled, we need clientId and clientSecret as CLI arguments.
        String clientId = p.get("clientId");
        String clientSecret = p.get("clientSecret");
        // In silent mode both values must come from arguments. Because this exits when either is
        // blank, the prompt branches below only ever run interactively.
        if (silent && (clientId == null || clientId.isBlank() || clientSecret == null || clientSecret.isBlank())) {
            System.err.println(messages.getString("cliInitSilentCredentialError"));
            System.exit(EXIT_INVALID_ARGUMENTS);
        }

        // In non-silent mode, prompt the user as usual.
        if (clientId == null || clientId.isBlank()) {
            if (!silent) {
                System.out.print(messages.getString("enterClientIdPrompt") + ": ");
            }
            // Returns a null or empty value at end of input; encryptValue turns either into "",
            // which later reads as uninitialized.
            clientId = readConsoleLineOrExit(silent);
        }
        if (clientSecret == null || clientSecret.isBlank()) {
            if (!silent) {
                System.out.print(messages.getString("enterClientSecretPrompt") + ": ");
            }
            // The secret is read without echo.
            clientSecret = readConsolePasswordOrExit(silent);
        }

        // Generate a random UUID as a "machine key"
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // Generate a random salt for PBKDF2
        String salt = generateRandomHexSalt(16);
        // Derive a key using PBKDF2 with uuid as the password
        byte[] derivedKey = deriveKey(uuid, salt);

        // Encrypt clientId & clientSecret with AES-GCM
        String clientIdEnc = encryptValue(clientId, derivedKey);
        String clientSecretEnc = encryptValue(clientSecret, derivedKey);

        // Update cliProps with the secure data
        cliProps.setProperty("client.uuid", uuid);
        cliProps.setProperty("client.salt", salt);
        cliProps.setProperty("clientIdEnc", clientIdEnc);
        cliProps.setProperty("clientSecretEnc", clientSecretEnc);

        // If configPath is provided, save the config to that location; otherwise use default
        storeCliProperties(cliProps, p.get("configPath"));

        if (!silent) {
            System.out.println(messages.getString("cliInitCompleted"));
        }
    }

    /**
     * Helper to parse init-specific parameters from the command line.
     */
    private static Map<String, String> parseInitParams(String[] args) {
        // Unrecognized arguments are skipped, a value flag in last position without a value is
        // ignored, and a repeated flag keeps its last value.
        Map<String, String> p = new HashMap<>();
        // Start from args[1]
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if ("--force".equals(arg)) {
                p.put("force", "true");
            } else if ("--silent".equals(arg)) {
                p.put("silent", "true");
            } else if ("--client-id".equals(arg) && i + 1 < args.length) {
                // Advancing i consumes the next argument as the value whatever it looks like.
                // "--client-id --silent" stores "--silent" as the client id and does not turn on
                // silent mode.
                i++;
                p.put("clientId", args[i]);
            } else if ("--client-secret".equals(arg) && i + 1 < args.length) {
                i++;
                p.put("clientSecret", args[i]);
            } else if (arg.startsWith("--config-path=")) {
                // Limit 2 keeps '=' inside the path; a blank value leaves configPath unset.
                String[] parts = arg.split("=", 2);
                if (parts.length == 2 && !parts[1].isBlank()) {
                    p.put("configPath", parts[1]);
                }
            }
        }
        return p;
    }

    /**
     * Reads a line from the console. If no console is available or if silent mode is enabled,
     * returns an empty string.
     */
    private static String readConsoleLineOrExit(boolean silent) {
        // handleInit exits before reaching a prompt in silent mode, so this branch only guards
        // direct calls.
        if (silent) {
            return "";
        }
        // System.console() is null when the JVM has no interactive console, for example when input
        // is redirected; that ends the run with code 3.
        if (System.console() == null) {
            System.err.println(messages.getString("noConsoleAvailable"));
            System.exit(EXIT_EXECUTION_ERROR);
            // Never executed after System.exit, but required so every path returns a value.
            return "";
        }
        // readLine returns null at end of input; the caller passes that on to encryptValue, which
        // maps it to "".
        return System.console().readLine();
    }

    /**
     * Reads a password from the console. If no console is available or if silent mode is enabled,
     * returns an empty string.
     */
    private static String readConsolePasswordOrExit(boolean silent) {
        if (silent) {
            return "";
        }
        if (System.console() == null) {
            System.err.println(messages.getString("noConsoleAvailable"));
            System.exit(EXIT_EXECUTION_ERROR);
            return "";
        }
        // readPassword returns null at end of input, mapped to "" here so callers never receive
        // null.
        char[] pass = System.console().readPassword();
        return pass == null ? "" : new String(pass);
    }

    /**
     * Generate N random hex bytes as string
     */
    private static String generateRandomHexSalt(int lengthBytes) {
        byte[] salt = new byte[lengthBytes];
        // SecureRandom supplies unpredictable salt bytes; a new instance per call keeps the method
        // self-contained.
        new SecureRandom().nextBytes(salt);
        StringBuilder sb = new StringBuilder(lengthBytes * 2);
        for (byte b : salt) {
            // %02x prints a byte as its unsigned value in two digits: byte -1 becomes "ff" and
            // byte 10 becomes "0a". The result is always exactly twice lengthBytes characters
            // long.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Derive AES-256 key bytes from uuid as password and hexSalt as salt
     */
    private static byte[] deriveKey(String uuid, String salt) {
        try {
            byte[] saltBytes = hexToBytes(salt);
            // The same uuid, salt, iteration count and length always give the same 32 bytes. That
            // determinism lets loadAndAuthenticate rebuild the key from the stored values.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, PBKDF2_ITERATIONS, AES_KEY_SIZE_BITS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            // getEncoded returns the raw derived bytes used directly as the AES key.
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Checked exceptions are wrapped as RuntimeException so the RuntimeException catches
            // around init and authentication in main report them and exit 3.
            throw new RuntimeException("Failed to derive key: " + e.getMessage(), e);
        }
    }

    /**
     * Converts pairs of hex characters to bytes, high nibble first, so "0aff" gives {0x0a, (byte)
     * 0xff}. It expects an even-length string of hex digits as produced by generateRandomHexSalt.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit yields 0 to 15. For "ff", 15 shifted left by 4 is 240, plus 15 gives
            // 255, which the byte cast stores as -1.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * AES-GCM encrypt => Base64( IV + ciphertext ).
     */
    private static String encryptValue(String plaintext, byte[] key) {
        // A null or empty plaintext returns "" without encrypting. isCliInitialized and
        // loadAndAuthenticate then treat that value as missing.
        if (plaintext == null || plaintext.isEmpty()) {
            return "";
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, CRYPTO_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CRYPTO_MODE);
            // 12 bytes is the prefix length decryptValue slices off; the two must change together.
            byte[] iv = new byte[12]; // 12-byte IV for GCM
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);
            // Plaintext is encoded as UTF-8; decryptValue decodes with the same charset. The JCE
            // GCM cipher appends the 16-byte tag to this output.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // prepend iv
            byte[] combined = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);
            return Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * AES-GCM decrypt => splits first 12 bytes as IV, rest ciphertext.
     */
    private static String decryptValue(String base64Cipher, byte[] key) {
        // Blank input returns "" instead of failing, leaving the emptiness check in
        // loadAndAuthenticate to reject it.
        if (base64Cipher == null || base64Cipher.isBlank()) {
            return "";
        }
        try {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // Splits at the fixed 12-byte boundary written by encryptValue; the remainder still
            // contains the tag that doFinal checks.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] ciphertext = Arrays.copyOfRange(combined, 12, combined.length);

            SecretKeySpec keySpec = new SecretKeySpec(key, CRYPTO_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CRYPTO_MODE);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            // doFinal verifies the GCM tag. A different key, from a changed uuid or salt, or
            // altered stored text makes it throw, reported as "Failed to decrypt".
            byte[] plainBytes = cipher.doFinal(ciphertext);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Writes updated cliProps back to the chosen file (provided via --config-path, system property, or default "cli.properties")
     */
    @SuppressWarnings("StatementWithEmptyBody")
    private static void storeCliProperties(Properties cliProps, String configPath) {
        // The target is the explicit path if non-blank, else the cli.config system property, else
        // cli.properties in the working directory.
        String targetFile = (configPath != null && !configPath.isBlank())
                ? configPath
                : System.getProperty("cli.config", "cli.properties");

        File outFile = new File(targetFile);
        // Working with raw lines keeps comments, order and unrelated keys of the existing file;
        // only credential lines are replaced.
        List<String> lines = new ArrayList<>();

        // 1) Read existing file lines (if present)
        if (outFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(outFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to read existing properties file: " + e.getMessage(), e);
            }
        }

        // 2) Filter out any lines that set these credential-related keys.
        //    We'll replace them with the new values later.
        //    This ensures we never end up with duplicates for these keys.
        Set<String> credentialKeys = Set.of(
                "client.uuid",
                "client.salt",
                "clientIdEnc",
                "clientSecretEnc",
                "clientId",         // if old format
                "clientSecret"      // if old format
        );

        List<String> preservedLines = new ArrayList<>();
        for (String originalLine : lines) {
            String trimmed = originalLine.trim();
            // Keep comments or empty lines as-is
            if (trimmed.startsWith("#") || trimmed.isEmpty()) {
                preservedLines.add(originalLine);
                continue;
            }

            // If it has a key, see if that key is in our credentialKeys
            // This is a naive approach: "key=value" or "key : value"
            String[] possibleTokens = trimmed.split("[=:]", 2);
            String possibleKey = (possibleTokens.length > 0) ? possibleTokens[0].trim() : "";

            if (credentialKeys.contains(possibleKey)) {
                // Skip it entirely => we'll rewrite credentials at the end
            } else {
                // Keep any non-credential key from the file
                preservedLines.add(originalLine);
            }
        }

        // 3) Append fresh credential lines at the end
        preservedLines.add("");
        preservedLines.add("# The following credential properties are used for AnkaSecure API authentication:");
        // handleInit sets all four properties before calling, so none of these lines prints
        // "null".
        preservedLines.add("client.uuid=" + cliProps.getProperty("client.uuid"));
        preservedLines.add("client.salt=" + cliProps.getProperty("client.salt"));
        preservedLines.add("clientIdEnc=" + cliProps.getProperty("clientIdEnc"));
        preservedLines.add("clientSecretEnc=" + cliProps.getProperty("clientSecretEnc"));

        // 4) Write the modified lines back to file (overwriting it entirely).
        try (PrintWriter writer = new PrintWriter(new FileWriter(outFile))) {
            for (String line : preservedLines) {
                writer.println(line);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write updated properties file: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypt the stored credentials and authenticate the SDK.
     */
    private static void loadAndAuthenticate(Properties props) {
        // Reads the property names handleInit writes; renaming them on one side breaks both
        // initialization detection and authentication.
        String uuid = props.getProperty("client.uuid");
        String encClientId = props.getProperty("clientIdEnc");
        String encClientSecret = props.getProperty("clientSecretEnc");

        // Only null is rejected here. Blank values pass, become "" in decryptValue, and are caught
        // by the emptiness check below.
        if (uuid == null || encClientId == null || encClientSecret == null) {
            throw new RuntimeException("Client credentials not defined or decryption failed.");
        }

        String salt = props.getProperty("client.salt");
        // Re-derives the key from the stored uuid and salt; a change to either one makes both
        // decryptions fail.
        byte[] derivedKey = deriveKey(uuid, salt);

        String clientId = decryptValue(encClientId, derivedKey);
        String clientSecret = decryptValue(encClientSecret, derivedKey);

        // Catches credentials stored empty, for example when a console prompt got no input during
        // init.
        if (clientId.isBlank() || clientSecret.isBlank()) {
            throw new RuntimeException("Decrypted client credentials are empty.");
        }

        // Now create the SDK with the decrypted credentials
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        sdk.authenticateApplication(clientId, clientSecret);
    }

    /**
     * Loads the given properties file, then applies any logging overrides.
     */
    private static Properties loadCliProperties(String propsFile) throws JoranException {
        // Properties.load(InputStream) reads ISO 8859-1 text with escapes, so non-Latin-1
        // characters in the file must be written as Unicode escapes.
        Properties props = new Properties();

        try (FileInputStream fis = new FileInputStream(new File(propsFile))) {
            props.load(fis);
        } catch (IOException e) {
            System.err.println(MessageFormat.format(messages.getString("unableLoadCliProperties"), propsFile));
            devLogger.trace("Failed loading cli.properties => {}", propsFile, e);
            System.exit(EXIT_EXECUTION_ERROR);
        }

        // Only these logging keys are copied to system properties. Blank or absent ones leave any
        // existing system property unchanged.
        String[] logKeys = {
                "user.log.level",
                "user.log.filename",
                "user.log.filenamePattern",
                "user.log.maxFileSize",
                "dev.log.level",
                "dev.log.filename",
                "dev.log.filenamePattern",
                "dev.log.maxFileSize",
                "root.log.level",
        };

        for (String key : logKeys) {
            String val = props.getProperty(key);
            if (val != null && !val.isBlank()) {
                // Values are trimmed before being set. Copying them into system properties makes
                // them visible to logback variable substitution during the reconfiguration below.
                System.setProperty(key, val.trim());
            }
        }
        // logback configured itself before main ran; configure it again so it reads the values above
        LoggerContext logContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset discards the active logging configuration. autoConfig loads it again and may throw
        // JoranException, which this method declares.
        logContext.reset();
        new ContextInitializer(logContext).autoConfig();

        return props;
    }

    /**
     * The usage text is hard-coded, not from the bundle. The listed flags should match the
     * parsers, and numbering is manual, so inserting a command means renumbering the entries after
     * it.
     */
    private static void showUsage() {
        System.out.println("Usage:\n");
        System.out.println("  java -jar AnkaSecureCLI.jar <command> [options]\n");
        System.out.println("Available commands and their parameters:\n");

        // 0) init
        System.out.println("0) init");
        System.out.println("   Usage: init [--force] [--silent] [--client-id <val>] [--client-secret <val>] [--config-path=< file>]");
        System.out.println("   Description: Securely initializes the CLI credentials, encrypting them into cli.properties.");
        System.out.println("                Use --force to overwrite existing credentials without prompts.");
        System.out.println("                Use --silent to avoid interactive prompts (if clientId/clientSecret are provided).");

        // 1) generate-key
        System.out.println("\n1) generate-key");
        System.out.println("   Usage: generate-key --kid <kid> --kty <kty> --alg <alg> [--key-ops <commaSeparatedKeyOps>] ...");
        System.out.println("   Description: Generates a new cryptographic key.");

        // 2) import-key
        System.out.println("\n2) import-key");
        System.out.println("   Usage: import-key --json-file <pathToJsonFile>");
        System.out.println("   Description: Imports a key from a JSON file.");

        // 3) import-key-pkcs12
        System.out.println("\n3) import-key-pkcs12");
        System.out.println("   Usage: import-key-pkcs12 --kid <kid> --p12-file <Pkcs12FilePath> [--p12-password <password>]");

        // 4) list-keys
        System.out.println("\n4) list-keys");
        System.out.println("   Usage: list-keys");
        System.out.println("   Description: Lists all keys without revealing private material.");

        // 5) export-key
        System.out.println("\n5) export-key");
        System.out.println("   Usage: export-key --kid <kid> --output-file <filePath>");

        // 6) remove-key
        System.out.println("\n6) remove-key");
        System.out.println("   Usage: remove-key --kid <kid>");

        // 7) revoke-key
        System.out.println("\n7) revoke-key");
        System.out.println("   Usage: revoke-key --kid <kid>");

        // 8) get-supported-algorithms
        System.out.println("\n8) get-supported-algorithms");
        System.out.println("   Usage: get-supported-algorithms");

        // 9) encrypt-file
        System.out.println("\n9) encrypt-file");
        System.out.println("   Usage: encrypt-file --kid <kid> --input-file <filePath> --output-file <filePath>");

        // 10) decrypt-file
        System.out.println("\n10) decrypt-file");
        System.out.println("    Usage: decrypt-file --kid <kid> --input-file <filePath> --output-file <filePath>");

        // 11) sign-file
        System.out.println("\n11) sign-file");
        System.out.println("    Usage: sign-file --kid <kid> --input-file <filePath> --output-signature-file <filePath>");

        // 12) verify-signature
        System.out.println("\n12) verify-signature");
        System.out.println("    Usage: verify-signature --kid <kid> --input-file <filePath> --input-signature-file <filePath>");

        // 13) reencrypt-file
        System.out.println("\n13) reencrypt-file");
        System.out.println("    Usage: reencrypt-file --old-kid <kid1> --new-kid <kid2> --input-file <filePath> --output-file <filePath>");

        // 14) resign-file
        System.out.println("\n14) resign-file");
        System.out.println("    Usage: resign-file --old-kid <kid1> --new-kid <kid2> --input-file <filePath> --old-signature-file <filePath> --new-signature-file <filePath>");

        // 15) encrypt-file-stream
        System.out.println("\n15) encrypt-file-stream");
        System.out.println("    Usage: encrypt-file-stream --kid <kid> --input-file <filePath> --output-file <filePath>");

        // 16) decrypt-file-stream
        System.out.println("\n16) decrypt-file-stream");
        System.out.println("    Usage: decrypt-file-stream --kid <kid> --input-file <filePath> --output-file <filePath>");

        // 17) sign-file-stream
        System.out.println("\n17) sign-file-stream");
        System.out.println("    Usage: sign-file-stream --kid <kid> --input-file <filePath> --output-signature-file <filePath>");

        // 18) verify-signature-stream
        System.out.println("\n18) verify-signature-stream");
        System.out.println("    Usage: verify-signature-stream --kid <kid> --input-file <filePath> --input-signature-file <filePath>");

        // 19) resign-file-stream
        System.out.println("\n19) resign-file-stream");
        System.out.println("    Usage: resign-file-stream --old-kid <kid1> --new-kid <kid2> --old-signature-file <filePath> --input-file <filePath> --new-signature-file <filePath>");

        // 20) reencrypt-file-stream
        System.out.println("\n20) reencrypt-file-stream");
        System.out.println("    Usage: reencrypt-file-stream --old-kid <kid1> --new-kid <kid2> --input-file <filePath> --output-file <filePath>");

        // 21) encrypt-file-publickey-stream
        System.out.println("\n21) encrypt-file-publickey-stream");
        System.out.println("    Usage: encrypt-file-publickey-stream --alg <alg> --public-key <base64PublicKey> --input-file <filePath> --output-file <filePath>");

        // 22) verify-signature-publickey-stream
        System.out.println("\n22) verify-signature-publickey-stream");
        System.out.println("    Usage: verify-signature-publickey-stream --kty <kty> --alg <alg> --public-key <base64PublicKey> --input-signature-file <filePath> --input-file <filePath>");

        // 23) get-license-info
        System.out.println("\n23) get-license-info");
        System.out.println("    Usage: get-license-info --client <clientId>");

        // 24) --help
        System.out.println("\n24) --help");
        System.out.println("    Usage: --help");
        System.out.println("    Description: Displays this help information.\n");
    }

    // ---------------- COMMAND IMPLEMENTATIONS ---------------

    private static void handleGenerateKey(String[] args, AnkaSecureSdk sdk) {
        // The parser guarantees kid, kty and alg. Every other spec field stays unset unless its
        // flag appears.
        Map<String, String> p = parseGenerateKeyParams(args);
        GenerateKeySpec spec = new GenerateKeySpec();
        spec.setKid(p.get("kid"));
        spec.setKty(p.get("kty"));
        spec.setAlg(p.get("alg"));

        // parse "keyOps" as a comma-delimited string => List<String>
        if (p.containsKey("keyOps")) {
            // Each element is trimmed, so " sign, verify " becomes ["sign", "verify"]; an empty
            // value gives a single empty string.
            String[] opsArray = p.get("keyOps").split(",");
            for (int i = 0; i < opsArray.length; i++) {
                opsArray[i] = opsArray[i].trim();
            }
            spec.setKeyOps(List.of(opsArray));
        }
        if (p.containsKey("exportable")) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other value
            // becomes false.
            spec.setExportable(Boolean.parseBoolean(p.get("exportable")));
        }
        if (p.containsKey("maxUsageLimit")) {
            // A non-numeric value throws NumberFormatException, which escapes to main's generic
            // catch and exits 3.
            spec.setMaxUsageLimit(Integer.valueOf(p.get("maxUsageLimit")));
        }
        if (p.containsKey("softUsageLimit")) {
            spec.setSoftUsageLimit(Integer.valueOf(p.get("softUsageLimit")));
        }

        // parse validity-days
        if (p.containsKey("validityDays")) {
            // Expiry is counted from the current UTC instant. 30 sets it exactly 30 days from now,
            // while 0 or a negative number leaves expiresAt unset instead of failing.
            int days = Integer.parseInt(p.get("validityDays"));
            if (days > 0) {
                ZonedDateTime nowUtc = ZonedDateTime.now(ZoneOffset.UTC);
                ZonedDateTime finalUtc = nowUtc.plusDays(days);
                spec.setExpiresAt(finalUtc);
            }
        }

        // parse soft-validity-days
        if (p.containsKey("softValidityDays")) {
            // Same rule as validity-days, applied to the soft-limit expiration.
            int softDays = Integer.parseInt(p.get("softValidityDays"));
            if (softDays > 0) {
                ZonedDateTime nowUtc = ZonedDateTime.now(ZoneOffset.UTC);
                ZonedDateTime finalSoftUtc = nowUtc.plusDays(softDays);
                spec.setSoftLimitExpiration(finalSoftUtc);
            }
        }

        // Only AnkaSecureSdkException is handled here. The success message echoes the kid, kty and
        // alg that were sent.
        try {
            sdk.generateKey(spec);
            System.out.println(
                    MessageFormat.format(
                            messages.getString("generateKeySuccess"),
                            spec.getKid(), spec.getKty(), spec.getAlg()
                    )
            );
        } catch (AnkaSecureSdkException ex) {
            // handleError prints the user message. The exit happens here so main's success exit is
            // never reached after a failure.
            handleError(ex.getStatusCode(), "generate-key", spec.getKid(), ex);
            devLogger.trace("Failed generateKey => kid='{}'", spec.getKid(), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    /**
     * Same pattern as every parser below. Unknown tokens are ignored, a flag without a following
     * value is skipped, the last occurrence wins, and missing required keys throw
     * IllegalArgumentException, which main reports with exit 3.
     */
    private static Map<String, String> parseGenerateKeyParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        // Pre-increment consumes the value so the loop does not inspect it again
                        // as a flag.
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--kty":
                    if (i + 1 < args.length) {
                        p.put("kty", args[++i]);
                    }
                    break;
                case "--alg":
                    if (i + 1 < args.length) {
                        p.put("alg", args[++i]);
                    }
                    break;
                case "--key-ops":
                    if (i + 1 < args.length) {
                        p.put("keyOps", args[++i]);
                    }
                    break;
                case "--exportable":
                    if (i + 1 < args.length) {
                        p.put("exportable", args[++i]);
                    }
                    break;
                case "--max-usage-limit":
                    if (i + 1 < args.length) {
                        p.put("maxUsageLimit", args[++i]);
                    }
                    break;
                case "--soft-usage-limit":
                    if (i + 1 < args.length) {
                        p.put("softUsageLimit", args[++i]);
                    }
                    break;
                case "--validity-days":
                    if (i + 1 < args.length) {
                        p.put("validityDays", args[++i]);
                    }
                    break;
                case "--soft-validity-days":
                    if (i + 1 < args.length) {
                        p.put("softValidityDays", args[++i]);
                    }
                    break;
            }
        }
        // Only kid, kty and alg are required; the remaining options are optional.
        if (!p.containsKey("kid") || !p.containsKey("kty") || !p.containsKey("alg")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleImportKey(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseImportKeyParams(args);

        // Read the JSON file into a string
        String jsonFilePath = p.get("jsonFile");
        String fileContents;
        try {
            // Files.readString decodes UTF-8 and throws an IOException for malformed input as well
            // as for unreadable files.
            fileContents = Files.readString(Paths.get(jsonFilePath));
        } catch (IOException e) {
            userLogger.error(
                    MessageFormat.format(messages.getString("failedReadJsonFile"), jsonFilePath),
                    e
            );
            System.exit(EXIT_EXECUTION_ERROR);
            // The return after System.exit lets the compiler see fileContents as definitely
            // assigned below.
            return;
        }

        // Parse JSON into ImportKeySpec
        ImportKeySpec iks;
        try {
            // JavaTimeModule lets java.time fields deserialize, and unknown JSON properties are
            // ignored instead of rejected.
            ObjectMapper mapper = new ObjectMapper()
                    .registerModule(new JavaTimeModule())
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            iks = mapper.readValue(fileContents, ImportKeySpec.class);
        } catch (Exception e) {
            userLogger.error(
                    MessageFormat.format(messages.getString("failedParseJsonKeyData"), e.getMessage()),
                    e
            );
            devLogger.trace("JSON parsing error:", e);
            System.exit(EXIT_EXECUTION_ERROR);
            // As above, the return keeps iks definitely assigned for the code that follows.
            return;
        }

        try {
            sdk.importKey(iks);
            System.out.println(
                    MessageFormat.format(messages.getString("importKeySuccess"),
                            iks.getKid(), iks.getKty(), iks.getAlg()
                    )
            );
        } catch (AnkaSecureSdkException ex) {
            // The kid comes from the parsed JSON and may be null; handleError then omits it from
            // the message.
            handleError(ex.getStatusCode(), "import-key", iks.getKid(), ex);
            devLogger.trace("Failed importKey => kid='{}'", iks.getKid(), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseImportKeyParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            // Only --json-file is recognized; other arguments are skipped.
            if ("--json-file".equals(args[i]) && i + 1 < args.length) {
                p.put("jsonFile", args[++i]);
            }
        }
        if (!p.containsKey("jsonFile")) {
            throw new IllegalArgumentException("Missing parameter: --json-file <pathToJsonFile>");
        }
        return p;
    }

    private static void handleImportKeyPkcs12(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseImportKeyPkcs12Params(args);
        String kid = p.get("kid");
        String p12File = p.get("p12File");

        // The parser already requires both keys, so this only catches blank values such as --kid
        // "". Those end with exit 1 instead of the parser's exit 3.
        if (kid == null || kid.isBlank() || p12File == null || p12File.isBlank()) {
            System.err.println(messages.getString("parametersMissing"));
            System.exit(EXIT_INVALID_ARGUMENTS);
            return;
        }

        String p12Base64;
        try {
            // The whole PKCS#12 file is read into memory and sent as Base64 without being parsed
            // here.
            byte[] rawBytes = Files.readAllBytes(Paths.get(p12File));
            p12Base64 = Base64.getEncoder().encodeToString(rawBytes);
        } catch (IOException e) {
            userLogger.error(
                    MessageFormat.format(messages.getString("failedReadP12File"), p12File),
                    e
            );
            System.exit(EXIT_EXECUTION_ERROR);
            return;
        }

        Pkcs12ImportSpec spec = new Pkcs12ImportSpec();
        spec.setKid(kid);
        spec.setP12FileBase64(p12Base64);
        // The password is set only when given; otherwise the spec leaves it unset.
        if (p.containsKey("p12Password")) {
            spec.setP12Password(p.get("p12Password"));
        }

        try {
            sdk.importPrivateKeyPkcs12(spec);
            System.out.println(
                    MessageFormat.format(messages.getString("importPrivateKeyDone"), spec.getKid())
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "import-key-pkcs12", spec.getKid(), ex);
            devLogger.trace("Failed importPrivateKeyPkcs12 => kid='{}'", spec.getKid(), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseImportKeyPkcs12Params(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--p12-file":
                    if (i + 1 < args.length) {
                        p.put("p12File", args[++i]);
                    }
                    break;
                case "--p12-password":
                    if (i + 1 < args.length) {
                        p.put("p12Password", args[++i]);
                    }
                    break;
            }
        }
        // The password is optional; only kid and file are enforced.
        if (!p.containsKey("kid") || !p.containsKey("p12File")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleListKeys(AnkaSecureSdk sdk) {
        try {
            // The SDK result is printed as returned, with no formatting.
            String result = sdk.listKeys();
            System.out.println(result);
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "list-keys", null, ex);
            devLogger.trace("Failed listKeys", ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static void handleExportKey(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseExportKeyParams(args);
        // Non-null, because the parser requires --output-file.
        var outputF = new File(p.get("outputFile"));
        try {
            // getParentFile is null for a bare name like "key.json", so no directory work is done.
            // Otherwise missing parent directories are created before the SDK writes the file.
            if (outputF.getParentFile() != null && !outputF.getParentFile().exists()) {
                if (!outputF.getParentFile().mkdirs()) {
                    // Thrown outside the SDK try below, so this error skips handleError and ends
                    // in main's generic catch with exit 3; -1 marks it as a client-side failure.
                    throw new AnkaSecureSdkException(
                            "Cannot create output directory: " + outputF.getParentFile().getAbsolutePath(),
                            -1,
                            "",
                            null
                    );
                }
            }
        } catch (SecurityException se) {
            // A SecurityException while checking or creating directories is rethrown the same way,
            // also ending in main's generic catch.
            throw new AnkaSecureSdkException(
                    "No permission to create/check directory for: " + p.get("outputFile"),
                    -1,
                    "",
                    se
            );
        }

        try {
            // Kid and output path pass straight to the SDK, which produces the output file.
            sdk.exportKey(p.get("kid"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("exportPublicKeySuccess"), p.get("kid"), p.get("outputFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "export-key", p.get("kid"), ex);
            devLogger.trace("Failed exportKey => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseExportKeyParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--output-file":
                    if (i + 1 < args.length) {
                        p.put("outputFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("outputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleRemoveKey(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseRemoveKeyParams(args);
        try {
            // For this command a 404 status prints the specific "not found" message in handleError
            // instead of the generic 404 text.
            sdk.removeKey(p.get("kid"));
            System.out.println(
                    MessageFormat.format(messages.getString("removeKeySuccess"), p.get("kid"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "remove-key", p.get("kid"), ex);
            devLogger.trace("Failed removeKey => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseRemoveKeyParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
            }
        }
        // Only --kid is read; anything else on the line is ignored.
        if (!p.containsKey("kid")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleRevokeKey(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseRevokeKeyParams(args);
        try {
            // Unlike remove-key, a 404 here uses the generic bundle message.
            sdk.revokeKey(p.get("kid"));
            System.out.println(
                    MessageFormat.format(messages.getString("revokeKeySuccess"), p.get("kid"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "revoke-key", p.get("kid"), ex);
            devLogger.trace("Failed revokeKey => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseRevokeKeyParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleGetSupportedAlgorithms(AnkaSecureSdk sdk) {
        try {
            List<AlgorithmInfo> list = sdk.getSupportedAlgorithms();
            // The heading prints even for a null or empty list, followed by one " - kty=...,
            // alg=..." line per entry.
            System.out.println(messages.getString("supportedAlgsHeading"));
            if (list != null && !list.isEmpty()) {
                for (AlgorithmInfo ai : list) {
                    System.out.println(" - kty=" + ai.getKty() + ", alg=" + ai.getAlg());
                }
            }
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "get-supported-algorithms", null, ex);
            devLogger.trace("Failed getSupportedAlgorithms", ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static void handleEncryptFile(String[] args, AnkaSecureSdk sdk) {
        // Shares its parser with decrypt-file, so both take the same three required flags.
        Map<String, String> p = parseEncryptDecryptFileParams(args);
        try {
            sdk.encryptFile(p.get("kid"), p.get("inputFile"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("encryptFileSuccess"), p.get("kid"), p.get("inputFile"), p.get("outputFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "encrypt-file", p.get("kid"), ex);
            devLogger.trace("Failed encryptFile => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static void handleDecryptFile(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseEncryptDecryptFileParams(args);
        try {
            // The same kid, input and output flags as encrypt-file, passed in the same order.
            sdk.decryptFile(p.get("kid"), p.get("inputFile"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("decryptFileSuccess"), p.get("kid"), p.get("inputFile"), p.get("outputFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "decrypt-file", p.get("kid"), ex);
            devLogger.trace("Failed decryptFile => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseEncryptDecryptFileParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-file":
                    if (i + 1 < args.length) {
                        p.put("outputFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("inputFile") || !p.containsKey("outputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleSignFile(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseSignFileParams(args);
        try {
            // Output goes to the path given by --output-signature-file.
            sdk.signFile(p.get("kid"), p.get("inputFile"), p.get("outputSignatureFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("signFileSuccess"), p.get("kid"), p.get("inputFile"), p.get("outputSignatureFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "sign-file", p.get("kid"), ex);
            devLogger.trace("Failed signFile => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseSignFileParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-signature-file":
                    if (i + 1 < args.length) {
                        p.put("outputSignatureFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("inputFile") || !p.containsKey("outputSignatureFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleVerifySignature(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseVerifySignatureFileParams(args);
        try {
            // The result prints as true or false. A false result is not an error, so the process
            // still exits 0.
            boolean valid = sdk.verifySignature(p.get("kid"), p.get("inputFile"), p.get("inputSignatureFile"));
            System.out.println(messages.getString("signatureVerificationResult") + ": " + valid);
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "verify-signature", p.get("kid"), ex);
            devLogger.trace("Failed verifySignature => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseVerifySignatureFileParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--input-signature-file":
                    if (i + 1 < args.length) {
                        p.put("inputSignatureFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("inputFile") || !p.containsKey("inputSignatureFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleReencryptFile(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseReencryptFileParams(args);
        try {
            // Both kids are required; the success message names the old and the new one.
            sdk.reencryptFile(p.get("oldKid"), p.get("newKid"), p.get("inputFile"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("reencryptFileDone"), p.get("oldKid"), p.get("newKid"))
            );
        } catch (AnkaSecureSdkException ex) {
            // Errors are reported against the old kid only; the new kid appears in the trace log.
            handleError(ex.getStatusCode(), "reencrypt-file", p.get("oldKid"), ex);
            devLogger.trace("Failed reencryptFile => oldKid='{}', newKid='{}'", p.get("oldKid"), p.get("newKid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseReencryptFileParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--old-kid":
                    if (i + 1 < args.length) {
                        p.put("oldKid", args[++i]);
                    }
                    break;
                case "--new-kid":
                    if (i + 1 < args.length) {
                        p.put("newKid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-file":
                    if (i + 1 < args.length) {
                        p.put("outputFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("oldKid") || !p.containsKey("newKid")
                || !p.containsKey("inputFile") || !p.containsKey("outputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleResignFile(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseResignFileParams(args);
        try {
            // Argument order is inputFile, oldSignatureFile, newSignatureFile, which differs from
            // the stream variant.
            sdk.resignFile(
                    p.get("oldKid"),
                    p.get("newKid"),
                    p.get("inputFile"),
                    p.get("oldSignatureFile"),
                    p.get("newSignatureFile")
            );
            System.out.println(
                    MessageFormat.format(messages.getString("resignFileSuccess"), p.get("oldKid"), p.get("newKid"))
            );
        } catch (AnkaSecureSdkException ex) {
            // As with reencrypt-file, the error message names the old kid.
            handleError(ex.getStatusCode(), "resign-file", p.get("oldKid"), ex);
            devLogger.trace("Failed resignFile => oldKid='{}', newKid='{}'", p.get("oldKid"), p.get("newKid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseResignFileParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--old-kid":
                    if (i + 1 < args.length) {
                        p.put("oldKid", args[++i]);
                    }
                    break;
                case "--new-kid":
                    if (i + 1 < args.length) {
                        p.put("newKid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--old-signature-file":
                    if (i + 1 < args.length) {
                        p.put("oldSignatureFile", args[++i]);
                    }
                    break;
                case "--new-signature-file":
                    if (i + 1 < args.length) {
                        p.put("newSignatureFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("oldKid") || !p.containsKey("newKid") || !p.containsKey("inputFile")
                || !p.containsKey("oldSignatureFile") || !p.containsKey("newSignatureFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleEncryptFileStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseEncryptDecryptFileStreamParams(args);
        try {
            // Uses its own parser, but the flags and required keys match encrypt-file.
            sdk.encryptFileStream(p.get("kid"), p.get("inputFile"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("encryptFileStreamSuccess"),
                            p.get("kid"), p.get("inputFile"), p.get("outputFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "encrypt-file-stream", p.get("kid"), ex);
            devLogger.trace("Failed encryptFileStream => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static void handleDecryptFileStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseEncryptDecryptFileStreamParams(args);
        try {
            // Decrypt counterpart with the same three required flags.
            sdk.decryptFileStream(p.get("kid"), p.get("inputFile"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("decryptFileStreamSuccess"),
                            p.get("kid"), p.get("inputFile"), p.get("outputFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "decrypt-file-stream", p.get("kid"), ex);
            devLogger.trace("Failed decryptFileStream => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseEncryptDecryptFileStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-file":
                    if (i + 1 < args.length) {
                        p.put("outputFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("inputFile") || !p.containsKey("outputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleSignFileStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseSignFileStreamParams(args);
        try {
            // Streaming variant of sign-file with identical flags.
            sdk.signFileStream(p.get("kid"), p.get("inputFile"), p.get("outputSignatureFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("signFileStreamSuccess"),
                            p.get("kid"), p.get("inputFile"), p.get("outputSignatureFile"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "sign-file-stream", p.get("kid"), ex);
            devLogger.trace("Failed signFileStream => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseSignFileStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-signature-file":
                    if (i + 1 < args.length) {
                        p.put("outputSignatureFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("inputFile") || !p.containsKey("outputSignatureFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleVerifySignatureStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseVerifySignatureFileStreamParams(args);
        try {
            // A summary line prints first, then the validity line. A false result still ends with
            // exit 0.
            boolean valid = sdk.verifySignatureStream(p.get("kid"), p.get("inputFile"), p.get("inputSignatureFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("verifySignatureStreamSuccess"),
                            p.get("kid"), p.get("inputFile"), p.get("inputSignatureFile"))
            );
            System.out.println(
                    MessageFormat.format(messages.getString("verifySignatureIsValidQuestion"), Boolean.toString(valid))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "verify-signature-stream", p.get("kid"), ex);
            devLogger.trace("Failed verifySignatureStream => kid='{}'", p.get("kid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseVerifySignatureFileStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kid":
                    if (i + 1 < args.length) {
                        p.put("kid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--input-signature-file":
                    if (i + 1 < args.length) {
                        p.put("inputSignatureFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("kid") || !p.containsKey("inputFile") || !p.containsKey("inputSignatureFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleResignFileStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseResignFileStreamParams(args);
        try {
            // Here oldSignatureFile comes before inputFile, the reverse of resignFile; the map
            // keys keep the values apart whatever their order on the command line.
            sdk.resignFileStream(
                    p.get("oldKid"),
                    p.get("newKid"),
                    p.get("oldSignatureFile"),
                    p.get("inputFile"),
                    p.get("newSignatureFile")
            );
            System.out.println(
                    MessageFormat.format(messages.getString("resignFileStreamSuccess"), p.get("oldKid"), p.get("newKid"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "resign-file-stream", p.get("oldKid"), ex);
            devLogger.trace("Failed resignFileStream => oldKid='{}', newKid='{}'", p.get("oldKid"), p.get("newKid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseResignFileStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--old-kid":
                    if (i + 1 < args.length) {
                        p.put("oldKid", args[++i]);
                    }
                    break;
                case "--new-kid":
                    if (i + 1 < args.length) {
                        p.put("newKid", args[++i]);
                    }
                    break;
                case "--old-signature-file":
                    if (i + 1 < args.length) {
                        p.put("oldSignatureFile", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--new-signature-file":
                    if (i + 1 < args.length) {
                        p.put("newSignatureFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("oldKid") || !p.containsKey("newKid") || !p.containsKey("oldSignatureFile")
                || !p.containsKey("inputFile") || !p.containsKey("newSignatureFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    private static void handleReencryptFileStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseReencryptFileStreamParams(args);
        try {
            // Same argument order as reencryptFile.
            sdk.reencryptFileStream(p.get("oldKid"), p.get("newKid"), p.get("inputFile"), p.get("outputFile"));
            System.out.println(
                    MessageFormat.format(messages.getString("reencryptFileStreamSuccess"), p.get("oldKid"), p.get("newKid"))
            );
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "reencrypt-file-stream", p.get("oldKid"), ex);
            devLogger.trace("Failed reencryptFileStream => oldKid='{}', newKid='{}'", p.get("oldKid"), p.get("newKid"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseReencryptFileStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--old-kid":
                    if (i + 1 < args.length) {
                        p.put("oldKid", args[++i]);
                    }
                    break;
                case "--new-kid":
                    if (i + 1 < args.length) {
                        p.put("newKid", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-file":
                    if (i + 1 < args.length) {
                        p.put("outputFile", args[++i]);
                    }
                    break;
            }
        }
        if (!p.containsKey("oldKid") || !p.containsKey("newKid") || !p.containsKey("inputFile") || !p.containsKey("outputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    /**
     * Encrypt using the public key read from an exported key JSON file plus the specified kty/alg.
     */
    private static void handleEncryptFilePublicKeyStream(String[] args, AnkaSecureSdk sdk) {
        // --public-key names a JSON file holding an exported key, not the key text itself; only
        // its publicKey field is passed to the SDK.
        Map<String, String> p = parseEncryptFilePublicKeyStreamParams(args);
        try {
            // 1) Read the ExportedKeySpec JSON file and deserialize
            Path publicKeyFilePath = Paths.get(p.get("publicKey"));
            // The whole file is read into memory before parsing.
            byte[] publicKeyFileBytes = Files.readAllBytes(publicKeyFilePath);

            // Configure Jackson to handle JSR310 dates & not use timestamps
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Read JSON into ExportedKeySpec POJO
            ExportedKeySpec eks = mapper.readValue(publicKeyFileBytes, ExportedKeySpec.class);

            // 2) Call encryptFileUtilityStream with the extracted public key
            sdk.encryptFileUtilityStream(
                    p.get("kty"),
                    p.get("alg"),
                    eks.getPublicKey(),
                    p.get("inputFile"),
                    p.get("outputFile")
            );

            System.out.println(
                    MessageFormat.format(
                            messages.getString("encryptFilePublicKeyStreamSuccess"),
                            p.get("kty"),
                            p.get("alg"),
                            p.get("publicKey"),
                            p.get("inputFile"),
                            p.get("outputFile")
                    )
            );
        } catch (AnkaSecureSdkException ex) {
            // No stored key is involved, so no kid is passed and handleError prints the kid-less
            // message form.
            handleError(ex.getStatusCode(), "encrypt-file-publickey-stream", null, ex);
            devLogger.trace("Failed encryptFilePublicKeyStream => alg='{}'", p.get("alg"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        } catch (IOException ioEx) {
            // The user log line carries only the exception message; the full trace goes to
            // devLogger.
            userLogger.error("I/O error reading public key JSON file: {}", ioEx.getMessage());
            devLogger.trace("I/O error => alg='{}', pk='{}', input='{}', output='{}'",
                    p.get("alg"), p.get("publicKey"), p.get("inputFile"), p.get("outputFile"), ioEx);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseEncryptFilePublicKeyStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kty":
                    if (i + 1 < args.length) {
                        p.put("kty", args[++i]);
                    }
                    break;
                case "--alg":
                    if (i + 1 < args.length) {
                        p.put("alg", args[++i]);
                    }
                    break;
                case "--public-key":
                    if (i + 1 < args.length) {
                        p.put("publicKey", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
                case "--output-file":
                    if (i + 1 < args.length) {
                        p.put("outputFile", args[++i]);
                    }
                    break;
            }
        }
        // kty is optional here, unlike in the verify counterpart, whose parser requires it.
        if (!p.containsKey("alg") || !p.containsKey("publicKey") ||
                !p.containsKey("inputFile") || !p.containsKey("outputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    /**
     * Verify signature using the public key read from an exported key JSON file plus the specified kty/alg.
     */
    private static void handleVerifySignaturePublicKeyStream(String[] args, AnkaSecureSdk sdk) {
        Map<String, String> p = parseVerifySignaturePublicKeyStreamParams(args);
        try {
            // 1) Read ExportedKeySpec JSON from --public-key file
            Path publicKeyFilePath = Paths.get(p.get("publicKey"));
            // Read the same way as in the encrypt counterpart; a parse failure also lands in the
            // IOException branch.
            byte[] publicKeyFileBytes = Files.readAllBytes(publicKeyFilePath);

            // Jackson config
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule(new JavaTimeModule());
            mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Deserialize into ExportedKeySpec POJO
            ExportedKeySpec eks = mapper.readValue(publicKeyFileBytes, ExportedKeySpec.class);

            // 2) Read signature bytes from --input-signature-file => Base64-encode
            Path signaturePath = Paths.get(p.get("inputSignatureFile"));
            // The signature file's bytes are Base64-encoded as they are, so a file that already
            // holds Base64 text gets encoded a second time.
            byte[] signatureBytes = Files.readAllBytes(signaturePath);
            String signatureBase64 = Base64.getEncoder().encodeToString(signatureBytes);

            // 3) Call SDK verify
            boolean valid = sdk.verifySignatureUtilityStream(
                    p.get("kty"),
                    p.get("alg"),
                    eks.getPublicKey(),
                    signatureBase64,
                    p.get("inputFile")
            );

            // The summary message omits kty; the validity line follows separately.
            System.out.println(
                    MessageFormat.format(
                            messages.getString("verifySignaturePublicKeyStreamSuccess"),
                            p.get("alg"),
                            p.get("publicKey"),
                            p.get("inputFile"),
                            p.get("inputSignatureFile")
                    )
            );
            System.out.println(
                    MessageFormat.format(messages.getString("verifySignatureIsValidQuestion"), Boolean.toString(valid))
            );

        } catch (AnkaSecureSdkException ex) {
            // As in the encrypt counterpart, no kid exists to report.
            handleError(ex.getStatusCode(), "verify-signature-publickey-stream", null, ex);
            devLogger.trace("Failed verifySignaturePublicKeyStream => alg='{}'", p.get("alg"), ex);
            System.exit(EXIT_EXECUTION_ERROR);
        } catch (IOException ioEx) {
            userLogger.error("I/O error reading public key JSON or signature file: {}", ioEx.getMessage());
            devLogger.trace("I/O error => alg='{}', pk='{}', sig='{}', input='{}'",
                    p.get("alg"), p.get("publicKey"), p.get("inputSignatureFile"), p.get("inputFile"), ioEx);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    private static Map<String, String> parseVerifySignaturePublicKeyStreamParams(String[] args) {
        Map<String, String> p = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--kty":
                    if (i + 1 < args.length) {
                        p.put("kty", args[++i]);
                    }
                    break;
                case "--alg":
                    if (i + 1 < args.length) {
                        p.put("alg", args[++i]);
                    }
                    break;
                case "--public-key":
                    if (i + 1 < args.length) {
                        p.put("publicKey", args[++i]);
                    }
                    break;
                case "--input-signature-file":
                    if (i + 1 < args.length) {
                        p.put("inputSignatureFile", args[++i]);
                    }
                    break;
                case "--input-file":
                    if (i + 1 < args.length) {
                        p.put("inputFile", args[++i]);
                    }
                    break;
            }
        }
        // All five values are required here, kty included.
        if (!p.containsKey("kty") || !p.containsKey("alg") || !p.containsKey("publicKey") ||
                !p.containsKey("inputSignatureFile") || !p.containsKey("inputFile")) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return p;
    }

    // Command: get-license-info
    private static void handleGetLicenseInfo(String[] args, AnkaSecureSdk sdk) {
        // Throws IllegalArgumentException when --client is missing, which ends in main's generic
        // catch with exit 3.
        String clientId = parseLicenseClientParam(args);
        try {
            String info = sdk.getLicenseInfo(clientId);
            // The raw license text from the SDK prints first, then a confirmation naming the
            // client.
            System.out.println(info);
            System.out.println(MessageFormat.format(messages.getString("getLicenseInfoSuccess"), clientId));
        } catch (AnkaSecureSdkException ex) {
            handleError(ex.getStatusCode(), "get-license-info", null, ex);
            devLogger.trace("Failed getLicenseInfo => clientId='{}'", clientId, ex);
            System.exit(EXIT_EXECUTION_ERROR);
        }
    }

    // Helper to parse --client <clientId>
    private static String parseLicenseClientParam(String[] args) {
        String client = null;
        for (int i = 1; i < args.length; i++) {
            // The last --client occurrence wins; a trailing --client with no value is ignored.
            if ("--client".equals(args[i]) && i + 1 < args.length) {
                client = args[++i];
            }
        }
        if (client == null) {
            throw new IllegalArgumentException(messages.getString("parametersMissing"));
        }
        return client;
    }

    // ----------------------- Error Handling Helpers --------------------------

    private static void handleError(int statusCode, String command, String kid, AnkaSecureSdkException exception) {
        // The full exception is always logged at error level on devLogger first, whatever the
        // status code.
        devLogger.error(
                "Error occurred in command='{}' with statusCode={}, kid='{}'. Message: {}",
                command, statusCode, kid, exception.getMessage(), exception
        );

        // Check for local errors (negative httpCode)
        if (statusCode < 0) {
            // If kid is present, show a message including the kid.
            if (kid != null && !kid.isBlank()) {
                // Negative codes mark client-side failures, such as the -1 used for directory
                // errors. These messages include the exception text, unlike the HTTP cases below.
                System.err.println(MessageFormat.format(messages.getString("localErrorWithKid"), command, kid, exception.getMessage()));
            } else {
                System.err.println(MessageFormat.format(messages.getString("localError"), command, exception.getMessage()));
            }
            return;
        }

        // For remote errors, handle available HTTP status codes:
        switch (statusCode) {
            // Status 0 has its own bundle message. Each listed code maps to a key named
            // http<code>Error.
            case 0:
                printHttpError("http0Error", kid);
                break;
            case 400:
                printHttpError("http400Error", kid);
                break;
            case 401:
                printHttpError("http401Error", kid);
                break;
            case 403:
                printHttpError("http403Error", kid);
                break;
            case 404:
                // For remove-key, report that the key was not found.
                if ("remove-key".equals(command)) {
                    // In MessageFormat a doubled single quote prints one quote, so kid "k1"
                    // prints: ERROR: The key kid 'k1' was not found. This text does not come from
                    // the bundle.
                    System.err.println(MessageFormat.format("ERROR: The key kid ''{0}'' was not found.", kid));
                } else {
                    printHttpError("http404Error", kid);
                }
                break;
            case 409:
                printHttpError("http409Error", kid);
                break;
            case 500:
                printHttpError("http500Error", kid);
                break;
            default:
                // Unlisted codes use the fallback text with the code inserted: 502 with kid "k1"
                // prints the formatted fallback followed by " (kid=k1)".
                String fallback = MessageFormat.format(messages.getString("httpFallbackError"), statusCode);
                if (kid != null && !kid.isBlank()) {
                    fallback += " (kid=" + kid + ")";
                }
                System.err.println(fallback);
                break;
        }
    }

    /**
     * Helper that appends the kid (if provided) to the error message and prints it.
     */
    private static void printHttpError(String messageKey, String kid) {
        // Looks up the message key, then appends " (kid=...)" only when the kid is non-blank.
        // "http401Error" with kid "k1" prints the bundle text followed by " (kid=k1)".
        String baseMessage = messages.getString(messageKey);
        if (kid != null && !kid.isBlank()) {
            System.err.println(baseMessage + " (kid=" + kid + ")");
        } else {
            System.err.println(baseMessage);
        }
    }

}
