package co.alvovio.ankasecure.core.cli;

import static co.alvovio.ankasecure.ChildJvm.CLIENT_ID;
import static co.alvovio.ankasecure.ChildJvm.CLIENT_SECRET;
import static co.alvovio.ankasecure.ChildJvm.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.alvovio.ankasecure.ChildJvm;
import co.alvovio.ankasecure.ChildJvm.Result;
import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Every command of the CLI, run as a user runs it, against the stand-in service. */
class CliCommandsTest {

    private static StandInServer standIn;
    private static Path dir;

    @BeforeAll
    static void startServiceAndInit() throws IOException {
        standIn = ChildJvm.startStandIn();
        dir = ChildJvm.initialisedWorkDir(standIn, CLIENT_ID, CLIENT_SECRET);
        // The two inputs differ only in 99 versus 98, so a signature over plain.txt must fail
        // against changed.txt.
        Files.writeString(dir.resolve("plain.txt"), "Quarterly figures: 42, 17, 99.\n");
        Files.writeString(dir.resolve("changed.txt"), "Quarterly figures: 42, 17, 98.\n");
        // The keys the flows below start from, made through the SDK to keep the child JVMs few.
        Properties props = new Properties();
        // Loading the file that init wrote gives the SDK the same host and port as the CLI
        // children.
        props.load(Files.newBufferedReader(dir.resolve("cli.properties")));
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        sdk.authenticateApplication(CLIENT_ID, CLIENT_SECRET);
        // Each row is kid, kty, alg. ec, aes and kem serve encryption, dil and fal serve signing,
        // and rsa serves both; later tests refer to them only by kid.
        String[][] keys = {{"rsa", "RSA", "RSA-2048"}, {"ec", "EC", "EC-521"}, {"aes", "oct", "AES-256"},
            {"kem", "ML-KEM", "ML-KEM-1024"}, {"dil", "Dilithium", "Dilithium5"}, {"fal", "FALCON", "FALCON-1024"}};
        for (String[] k : keys) {
            GenerateKeySpec spec = new GenerateKeySpec();
            spec.setKid(k[0]);
            spec.setKty(k[1]);
            spec.setAlg(k[2]);
            sdk.generateKey(spec);
        }
    }

    @AfterAll
    static void stopService() {
        standIn.stop();
    }

    /**
     * Fails unless the command exits 0. The message holds the command line and the whole Result,
     * stdout and stderr included.
     */
    private static Result ok(String... args) {
        Result r = cli(dir, args);
        assertEquals(0, r.exit(), String.join(" ", args) + " => " + r);
        return r;
    }

    private static void assertSameFile(String expected, String actual) throws IOException {
        // Files.mismatch returns -1 for identical contents and otherwise the offset of the first
        // differing byte, which the failure then shows.
        assertEquals(-1, Files.mismatch(dir.resolve(expected), dir.resolve(actual)), actual + " differs");
    }

    @Test
    void generateListExportRevokeAndRemoveAKey() throws IOException {
        assertTrue(ok("generate-key", "--kid", "gen", "--kty", "RSA", "--alg", "RSA-2048", "--key-ops", "encrypt, sign",
                "--exportable", "true", "--max-usage-limit", "5", "--soft-usage-limit", "4", "--validity-days", "30")
                .out().contains("Key generated: kid=gen, kty=RSA, alg=RSA-2048"));
        assertTrue(ok("list-keys").out().contains("- Kid: gen\n  Type: RSA, Algorithm: RSA-2048"));

        ok("export-key", "--kid", "gen", "--output-file", "out/gen.json");
        JsonNode json = new ObjectMapper().readTree(dir.resolve("out/gen.json").toFile());
        assertEquals("gen", json.get("kid").asText());
        assertEquals("[\"encrypt\",\"sign\"]", json.get("keyOps").toString());
        assertTrue(json.get("exportable").asBoolean());
        assertEquals(5, json.get("maxUsageLimit").asInt());
        assertEquals(4, json.get("softUsageLimit").asInt());
        // toDays truncates. Measured moments after generation, 30 days of validity is just under
        // 30 days, so the count reads 29, with 30 also allowed.
        Duration validity = Duration.between(ZonedDateTime.now(), ZonedDateTime.parse(json.get("expiresAt").asText()));
        assertTrue(validity.toDays() >= 29 && validity.toDays() <= 30, validity.toString());
        assertFalse(json.get("publicKey").asText().isBlank());
        // Checks the whole JSON text, keys and values, lowercased, so any field or value
        // containing private fails.
        assertFalse(json.toString().toLowerCase().contains("private"), "export carries no private material");

        assertTrue(ok("revoke-key", "--kid", "gen").out().contains("Key revoked: kid=gen"));
        // A revoked key still exists but is refused with HTTP 403 and exit 3; removal below then
        // deletes it.
        Result refused = cli(dir, "encrypt-file", "--kid", "gen", "--input-file", "plain.txt", "--output-file", "x.enc");
        assertEquals(3, refused.exit());
        assertTrue(refused.err().contains("(HTTP 403). (kid=gen)"), refused.err());

        assertTrue(ok("remove-key", "--kid", "gen").out().contains("Key removed: kid=gen"));
        assertFalse(ok("list-keys").out().contains("Kid: gen"));
    }

    @Test
    void supportedAlgorithmsAndLicenceInfo() {
        String algs = ok("get-supported-algorithms").out();
        assertTrue(algs.startsWith("Supported algorithms:"), algs);
        assertTrue(algs.contains(" - kty=ML-KEM, alg=ML-KEM-768") && algs.contains(" - kty=FALCON, alg=FALCON-1024"));

        String licence = ok("get-license-info", "--client", CLIENT_ID).out();
        assertTrue(licence.contains("Plan Type     : STANDARD") && licence.contains("Client ID     : myAppId"), licence);
        // (?s) lets .* cross line breaks. The count must be a positive integer, since setup has
        // already made calls.
        assertTrue(licence.matches("(?s).*Used Ops      : [1-9][0-9]*\n.*"), licence);
    }

    @Test
    void importKeyFromExportedJsonAndFromPkcs12() throws Exception {
        // Export then remove, so importing the JSON recreates imp from public material only.
        ok("generate-key", "--kid", "imp", "--kty", "ML-KEM", "--alg", "ML-KEM-512");
        ok("export-key", "--kid", "imp", "--output-file", "imp.json");
        ok("remove-key", "--kid", "imp");
        assertTrue(ok("import-key", "--json-file", "imp.json").out()
                .contains("Key imported: kid=imp, kty=ML-KEM, alg=ML-KEM-512"));
        ok("encrypt-file", "--kid", "imp", "--input-file", "plain.txt", "--output-file", "imp.enc");
        Result noPrivate = cli(dir, "decrypt-file", "--kid", "imp", "--input-file", "imp.enc", "--output-file", "imp.dec");
        assertEquals(3, noPrivate.exit(), "a public-only import cannot decrypt");
        assertTrue(noPrivate.err().contains("HTTP 400"), noPrivate.err());

        // keytool from the running JDK writes an RSA 2048 key pair into key.p12 in the working
        // directory, with one password for both store and key.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test",
                "-storetype", "PKCS12", "-keystore", "key.p12", "-storepass", "p12pass", "-keypass", "p12pass")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        assertTrue(ok("import-key-pkcs12", "--kid", "p12", "--p12-file", "key.p12", "--p12-password", "p12pass")
                .out().contains("PKCS#12 private key imported: kid=p12"));
        // A sign and verify round trip shows the private key in the PKCS#12 file was imported.
        ok("sign-file", "--kid", "p12", "--input-file", "plain.txt", "--output-signature-file", "p12.sig");
        assertTrue(ok("verify-signature", "--kid", "p12", "--input-file", "plain.txt", "--input-signature-file", "p12.sig")
                .out().contains("Signature valid: true"));
        // A fresh kid, p12b, makes sure the refusal comes from the wrong password and not from p12
        // already existing.
        Result wrongPassword = cli(dir, "import-key-pkcs12", "--kid", "p12b", "--p12-file", "key.p12",
                "--p12-password", "nope");
        assertEquals(3, wrongPassword.exit());
    }

    @Test
    void wholeFileEncryptDecryptAndReencrypt() throws IOException {
        assertTrue(ok("encrypt-file", "--kid", "rsa", "--input-file", "plain.txt", "--output-file", "w.enc")
                .out().contains("File encrypted with kid=rsa"));
        ok("decrypt-file", "--kid", "rsa", "--input-file", "w.enc", "--output-file", "w.dec");
        assertSameFile("plain.txt", "w.dec");

        // Re-encryption moves w.enc from rsa to kem in one command; only kem then decrypts w2.enc,
        // and the result must again equal plain.txt.
        assertTrue(ok("reencrypt-file", "--old-kid", "rsa", "--new-kid", "kem", "--input-file", "w.enc",
                "--output-file", "w2.enc").out().contains("re-encrypted from kid=rsa to kid=kem"));
        ok("decrypt-file", "--kid", "kem", "--input-file", "w2.enc", "--output-file", "w2.dec");
        assertSameFile("plain.txt", "w2.dec");
    }

    @Test
    void streamedEncryptDecryptAndReencrypt() throws IOException {
        // The upload progress option rewrites the multipart body on its way out; the dev log goes where the file says.
        Path devLog = dir.resolve("mylogs/dev.log");
        // Works on a copy so the shared cli.properties keeps the progress bar off. The replace
        // only takes effect if the shipped line reads exactly openapi.enableProgressBar=false.
        Files.writeString(dir.resolve("progress.properties"), Files.readString(dir.resolve("cli.properties"))
                .replace("openapi.enableProgressBar=false", "openapi.enableProgressBar=true")
                + "\ndev.log.filename=" + devLog + "\n");
        assertTrue(ok("encrypt-file-stream", "--kid", "ec", "--input-file", "plain.txt", "--output-file", "s.enc",
                "--config-path=progress.properties").out().contains("Upload complete. 100%"));
        // The dev log must exist at the configured path and record that the progress bar was
        // enabled.
        assertTrue(Files.readString(devLog).contains("Enabled progress bar for streaming uploads."));
        ok("decrypt-file-stream", "--kid", "ec", "--input-file", "s.enc", "--output-file", "s.dec");
        assertSameFile("plain.txt", "s.dec");

        ok("reencrypt-file-stream", "--old-kid", "ec", "--new-kid", "aes", "--input-file", "s.enc", "--output-file", "s2.enc");
        ok("decrypt-file-stream", "--kid", "aes", "--input-file", "s2.enc", "--output-file", "s2.dec");
        assertSameFile("plain.txt", "s2.dec");
    }

    @Test
    void wholeFileSignVerifyAndResign() {
        // Whole-file verify prints "Signature valid:", while the streamed commands below print "Is
        // the signature valid?", so the checks differ.
        ok("sign-file", "--kid", "dil", "--input-file", "plain.txt", "--output-signature-file", "w.sig");
        assertTrue(ok("verify-signature", "--kid", "dil", "--input-file", "plain.txt", "--input-signature-file", "w.sig")
                .out().contains("Signature valid: true"));
        assertTrue(ok("verify-signature", "--kid", "dil", "--input-file", "changed.txt", "--input-signature-file", "w.sig")
                .out().contains("Signature valid: false"));

        // Re-signing moves the signature from the Dilithium key to rsa, and the new signature must
        // verify under rsa.
        ok("resign-file", "--old-kid", "dil", "--new-kid", "rsa", "--input-file", "plain.txt",
                "--old-signature-file", "w.sig", "--new-signature-file", "w2.sig");
        assertTrue(ok("verify-signature", "--kid", "rsa", "--input-file", "plain.txt", "--input-signature-file", "w2.sig")
                .out().contains("Signature valid: true"));
        // The old signature does not match changed.txt, so re-signing is refused with exit 3.
        Result badOld = cli(dir, "resign-file", "--old-kid", "dil", "--new-kid", "rsa", "--input-file", "changed.txt",
                "--old-signature-file", "w.sig", "--new-signature-file", "w3.sig");
        assertEquals(3, badOld.exit(), "an invalid old signature is not re-signed");
    }

    @Test
    void streamedSignVerifyAndResign() {
        ok("sign-file-stream", "--kid", "fal", "--input-file", "plain.txt", "--output-signature-file", "s.sig");
        assertTrue(ok("verify-signature-stream", "--kid", "fal", "--input-file", "plain.txt", "--input-signature-file", "s.sig")
                .out().contains("Is the signature valid? true"));
        assertTrue(ok("verify-signature-stream", "--kid", "fal", "--input-file", "changed.txt", "--input-signature-file", "s.sig")
                .out().contains("Is the signature valid? false"));

        // Options are named, so their order here differs from resign-file without effect.
        ok("resign-file-stream", "--old-kid", "fal", "--new-kid", "dil", "--old-signature-file", "s.sig",
                "--input-file", "plain.txt", "--new-signature-file", "s2.sig");
        assertTrue(ok("verify-signature-stream", "--kid", "dil", "--input-file", "plain.txt", "--input-signature-file", "s2.sig")
                .out().contains("Is the signature valid? true"));
    }

    @Test
    void publicKeyCommandsTakeExportedKeyFiles() throws IOException {
        // An exported JSON file serves as the public-key input, so encryption needs no kid;
        // decryption through kem must still restore plain.txt.
        ok("export-key", "--kid", "kem", "--output-file", "kem.json");
        ok("encrypt-file-publickey-stream", "--alg", "ML-KEM-1024", "--public-key", "kem.json",
                "--input-file", "plain.txt", "--output-file", "pk.enc");
        ok("decrypt-file-stream", "--kid", "kem", "--input-file", "pk.enc", "--output-file", "pk.dec");
        assertSameFile("plain.txt", "pk.dec");

        ok("export-key", "--kid", "dil", "--output-file", "dil.json");
        ok("sign-file", "--kid", "dil", "--input-file", "plain.txt", "--output-signature-file", "pk.sig");
        // Verification from dil.json takes kty and alg explicitly and must agree with the
        // signature made through the dil kid.
        assertTrue(ok("verify-signature-publickey-stream", "--kty", "Dilithium", "--alg", "Dilithium5",
                "--public-key", "dil.json", "--input-signature-file", "pk.sig", "--input-file", "plain.txt")
                .out().contains("Is the signature valid? true"));
        assertTrue(ok("verify-signature-publickey-stream", "--kty", "Dilithium", "--alg", "Dilithium5",
                "--public-key", "dil.json", "--input-signature-file", "pk.sig", "--input-file", "changed.txt")
                .out().contains("Is the signature valid? false"));
    }

    @Test
    void mistakesEndAsTheCodeSays() throws IOException {
        // A missing --output-file ends with exit 3 and the parameter message on stdout rather than
        // stderr.
        Result missingOption = cli(dir, "encrypt-file", "--kid", "rsa", "--input-file", "plain.txt");
        assertEquals(3, missingOption.exit());
        assertTrue(missingOption.out().contains("Missing or invalid parameters"), missingOption.toString());

        Result missingInput = cli(dir, "encrypt-file", "--kid", "rsa", "--input-file", "nothing.txt", "--output-file", "n.enc");
        assertEquals(3, missingInput.exit());
        assertTrue(missingInput.err().contains("ERROR in encrypt-file (kid=rsa): Input file not found"), missingInput.err());

        Result unknownKid = cli(dir, "sign-file", "--kid", "nope", "--input-file", "plain.txt", "--output-signature-file", "n.sig");
        assertEquals(3, unknownKid.exit());
        assertTrue(unknownKid.err().contains("(HTTP 404). (kid=nope)"), unknownKid.err());

        // Only the message is checked here, not the exit code.
        Result verifyUnknown = cli(dir, "verify-signature-stream", "--kid", "nope", "--input-file", "plain.txt",
                "--input-signature-file", "plain.txt");
        assertTrue(verifyUnknown.err().contains("(HTTP 404). (kid=nope)"), verifyUnknown.err());

        // remove-key reports a missing kid in its own words rather than in the HTTP form.
        Result removeUnknown = cli(dir, "remove-key", "--kid", "nope");
        assertEquals(3, removeUnknown.exit());
        assertTrue(removeUnknown.err().contains("ERROR: The key kid 'nope' was not found."), removeUnknown.err());

        // The Dilithium key cannot encrypt, so the service answers 400.
        Result wrongUse = cli(dir, "encrypt-file", "--kid", "dil", "--input-file", "plain.txt", "--output-file", "n.enc");
        assertEquals(3, wrongUse.exit());
        assertTrue(wrongUse.err().contains("(HTTP 400). (kid=dil)"), wrongUse.err());

        Result duplicate = cli(dir, "generate-key", "--kid", "rsa", "--kty", "RSA", "--alg", "RSA-2048");
        assertTrue(duplicate.err().contains("(HTTP 409). (kid=rsa)"), duplicate.err());

        // A blank kid and an empty file path end with exit 1, unlike the exit 3 of the other
        // failures here.
        assertEquals(1, cli(dir, "import-key-pkcs12", "--kid", " ", "--p12-file", "").exit());

        Path stranger = ChildJvm.initialisedWorkDir(standIn, "stranger", "guess");
        Result unknownClient = cli(stranger, "list-keys");
        assertEquals(3, unknownClient.exit());
        assertTrue(unknownClient.out().contains("Authentication failed"), unknownClient.toString());
    }
}
