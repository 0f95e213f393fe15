/*
 * Tests AnkaSecureSdk calls that the CLI does not make, plus the SDK's own checks before a
 * request, against one local service started for the whole class. The @BeforeAll step starts the
 * service with ChildJvm.startStandIn. It then loads cli.properties from the work directory
 * ChildJvm.workDir gives for that service, and builds one shared SDK from those properties;
 * @AfterAll stops the service. Every test uses the same static sdk and the same service, so keys
 * made by one test stay for the others. Tests that need a session call authenticateUser themselves
 * rather than relying on test order.
 */
package co.alvovio.ankasecure.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.ChildJvm;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The SDK calls the CLI does not make, and the SDK's own checks before a request. */
class AnkaSecureSdkTest {

    /**
     * One service and one SDK for the whole class, created in start() and shared by every test.
     */
    private static StandInServer standIn;
    private static AnkaSecureSdk sdk;

    @BeforeAll
    static void start() throws IOException {
        standIn = ChildJvm.startStandIn();
        Properties props = new Properties();
        props.load(Files.newBufferedReader(ChildJvm.workDir(standIn).resolve("cli.properties")));
        sdk = new AnkaSecureSdk(props);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void authenticateUserOpensASessionAndRefusesAWrongPassword() {
        // A wrong password must come back as AnkaSecureSdkException carrying the HTTP status 401
        // and a message starting with "Authentication failed".
        AnkaSecureSdkException wrong = assertThrows(AnkaSecureSdkException.class,
                () -> sdk.authenticateUser("demo", "not-the-password"));
        assertEquals(401, wrong.getStatusCode());
        assertTrue(wrong.getMessage().startsWith("Authentication failed"), wrong.getMessage());

        sdk.authenticateUser("demo", "demoPassword");
        // listKeys returns formatted text, not a list, so the session is proven only by the "Total
        // Keys: " prefix.
        assertTrue(sdk.listKeys().startsWith("Total Keys: "));
    }

    @Test
    void exportKeyReturnsTheKeysDataInMemory() throws IOException {
        sdk.authenticateUser("demo", "demoPassword");
        // Cutting to whole seconds keeps the later Instant comparison exact, whatever sub-second
        // precision the round trip keeps.
        ZonedDateTime expires = ZonedDateTime.now(ZoneOffset.UTC).plusDays(10).truncatedTo(ChronoUnit.SECONDS);
        GenerateKeySpec spec = new GenerateKeySpec();
        spec.setKid("sdkExport");
        spec.setKty("EC");
        spec.setAlg("EC-521");
        spec.setKeyOps(List.of("sign", "verify"));
        spec.setExportable(true);
        spec.setExpiresAt(expires);
        spec.setMaxUsageLimit(10);
        sdk.generateKey(spec);
        Path data = Files.createTempFile("sdk", ".txt");
        Files.writeString(data, "signed once");
        // This single sign is the only use of the key before export, so usageCount must then read
        // 1 and lastUsedAt must be set.
        sdk.signFile("sdkExport", data.toString(), data + ".sig");

        ExportedKeySpec exported = sdk.exportKey("sdkExport");
        assertEquals("sdkExport", exported.getKid());
        assertEquals("EC", exported.getKty());
        assertEquals("EC-521", exported.getAlg());
        assertFalse(exported.getPublicKey().isBlank());
        assertEquals(List.of("sign", "verify"), exported.getKeyOps());
        assertEquals(Boolean.TRUE, exported.getExportable());
        // Instants are compared rather than ZonedDateTime values, so a different zone or offset
        // form in the answer does not fail the test.
        assertEquals(expires.toInstant(), exported.getExpiresAt().toInstant());
        assertEquals(10, exported.getMaxUsageLimit());
        assertEquals(1, exported.getUsageCount());
        assertNotNull(exported.getCreatedAt());
        assertNotNull(exported.getLastUsedAt());
        assertNotNull(exported.getUuid());
        assertEquals("ACTIVE", exported.getStatus());

        // An unknown kid surfaces as status 404 from exportKey.
        assertEquals(404, assertThrows(AnkaSecureSdkException.class, () -> sdk.exportKey("missing")).getStatusCode());
    }

    @Test
    void localChecksFailBeforeAnyRequest(@TempDir Path dir) {
        // The parent folder "absent" does not exist under the temp dir, so exportKey fails before
        // contacting the service. Such local failures carry status -1 and an empty response body,
        // which is how they differ from HTTP errors.
        AnkaSecureSdkException noDir = assertThrows(AnkaSecureSdkException.class,
                () -> sdk.exportKey("any", dir.resolve("absent/key.json").toString()));
        assertEquals(-1, noDir.getStatusCode());
        assertEquals("", noDir.getResponseBody());

        // The input path is the temp directory itself, not a file, and verifySignature rejects it
        // with "Input file not found".
        AnkaSecureSdkException noSignature = assertThrows(AnkaSecureSdkException.class,
                () -> sdk.verifySignature("any", dir.toString(), dir.resolve("x.sig").toString()));
        assertTrue(noSignature.getMessage().startsWith("Input file not found"), noSignature.getMessage());
    }
}
