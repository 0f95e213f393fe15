/*
 * Tests the CLI's start-up paths in child JVMs: help and version output, unknown commands, the way
 * init writes encrypted credentials, and the refusals when configuration or credentials are
 * missing. Each test gets its own empty temporary directory, so no cli.properties exists unless
 * the test writes one. Help, version and unknown commands run without that file.
 */
package co.alvovio.ankasecure.core.cli;

import static co.alvovio.ankasecure.ChildJvm.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.ChildJvm.Result;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CLI's start: usage, version, unknown commands, configuration and init. */
class CliStartupTest {

    /**
     * JUnit makes a fresh directory for each test method, so one test's files never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void usageVersionAndUnknownCommand() {
        Result help = cli(dir, "--help");
        assertEquals(0, help.exit());
        assertTrue(help.out().contains("Usage:") && help.out().contains("get-license-info"), help.out());

        assertEquals(0, cli(dir).exit(), "no arguments shows the usage");

        Result version = cli(dir, "--version");
        assertEquals(0, version.exit());
        assertTrue(version.out().contains("AnkaSecureCLI version: 1.2.0"), version.out());

        Result unknown = cli(dir, "frobnicate");
        // Unknown commands exit 2 and print both the message and the usage on stdout.
        assertEquals(2, unknown.exit());
        assertTrue(unknown.out().startsWith("Unknown command: frobnicate"), unknown.out());
        assertTrue(unknown.out().contains("Usage:"));
    }

    @Test
    void initEncryptsCredentialsKeepsOtherLinesAndRefusesToOverwrite() throws IOException {
        Path config = dir.resolve("my.properties");
        // The user's own lines come first so the check below can show that init keeps them in
        // place.
        Files.writeString(config, "# my own settings\nopenapi.host=localhost\n");

        Result first = cli(dir, "init", "--silent", "--client-id", "X", "--client-secret", "Y",
                "--config-path=" + config);
        assertEquals(0, first.exit(), first.toString());
        String text = Files.readString(config);
        assertTrue(text.startsWith("# my own settings\nopenapi.host=localhost\n"), text);
        Properties p = load(config);
        for (String key : new String[]{"client.uuid", "client.salt", "clientIdEnc", "clientSecretEnc"}) {
            // Each of the four values must be longer than 8 characters; the empty default fails
            // for a missing key.
            assertTrue(p.getProperty(key, "").length() > 8, key + " in " + text);
        }
        assertNotEquals("X", p.getProperty("clientIdEnc"));

        // Without --force, a second init exits 1, names --force, and leaves the file exactly as it
        // was.
        Result again = cli(dir, "init", "--client-id", "X", "--client-secret", "Y", "--config-path=" + config);
        assertEquals(1, again.exit());
        assertTrue(again.err().contains("--force"), again.err());
        assertEquals(text, Files.readString(config), "a refused init leaves the file alone");

        Result forced = cli(dir, "init", "--force", "--silent", "--client-id", "X", "--client-secret", "Y",
                "--config-path=" + config);
        assertEquals(0, forced.exit());
        assertNotEquals(p.getProperty("client.uuid"), load(config).getProperty("client.uuid"));
        // split with limit -1 keeps trailing empty parts, so parts minus one counts occurrences:
        // one client.uuid= line gives 2 parts, hence 1.
        assertEquals(1, Files.readString(config).split("client.uuid=", -1).length - 1, "no duplicate keys");
    }

    @Test
    void startRefusesWithoutCredentialsOrConfiguration() throws IOException {
        // With no cli.properties in the fresh directory, the command ends with exit 1.
        assertEquals(1, cli(dir, "list-keys").exit(), "no cli.properties at all");

        Files.writeString(dir.resolve("cli.properties"), "openapi.host=localhost\n");
        // A silent init without credential options exits 1 and names the missing --client-id.
        Result silent = cli(dir, "init", "--silent");
        assertEquals(1, silent.exit());
        assertTrue(silent.err().contains("--client-id"), silent.err());

        // A file lacking the init properties makes commands stop with exit 1 and the message "not
        // initialized".
        Result notInitialised = cli(dir, "list-keys");
        assertEquals(1, notInitialised.exit());
        assertTrue(notInitialised.err().contains("not initialized"), notInitialised.err());
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        // try-with-resources closes the stream; Properties.load reads a stream as ISO-8859-1.
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            p.load(in);
        }
        return p;
    }
}
