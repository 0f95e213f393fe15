/*
 * STAND-IN: a small local replacement of the remote cryptography service, which cannot be had
 * here. It answers the HTTP API of src/main/openapi/secure-api.yaml on loopback, computing every
 * result from the request (see StandInKeys); its sign-in is a plain stand-in that checks the
 * client ids, user names and secrets of stubs/standin.properties. It is not the real service.
 *
 * Start: mvn -B test-compile exec:java@stand-in   (port: -Dstandin.port=N, default 8091;
 *        settings file: -Dstandin.settings=FILE, default stubs/standin.properties)
 */
package standin;

import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.model.AppAuthRequest;
import co.alvovio.secure.client.model.AuthRequest;
import co.alvovio.secure.client.model.AuthResponse;
import co.alvovio.secure.client.model.CryptoKeyUtilityApi;
import co.alvovio.secure.client.model.CryptoSignatureUtilityApi;
import co.alvovio.secure.client.model.DecryptRequest;
import co.alvovio.secure.client.model.DecryptResponse;
import co.alvovio.secure.client.model.DecryptStreamRequest;
import co.alvovio.secure.client.model.EncryptRequest;
import co.alvovio.secure.client.model.EncryptResponse;
import co.alvovio.secure.client.model.EncryptStreamRequest;
import co.alvovio.secure.client.model.ExportKey200Response;
import co.alvovio.secure.client.model.ImportPkcs12Metadata;
import co.alvovio.secure.client.model.KeyGenerationRequest;
import co.alvovio.secure.client.model.KeyImportRequest;
import co.alvovio.secure.client.model.LicenseInfoResponse;
import co.alvovio.secure.client.model.LicenseInfoResponseDetails;
import co.alvovio.secure.client.model.LicenseInfoResponseStatus;
import co.alvovio.secure.client.model.ListKeysResponse;
import co.alvovio.secure.client.model.ReencryptRequest;
import co.alvovio.secure.client.model.ReencryptResponse;
import co.alvovio.secure.client.model.ReencryptStreamRequest;
import co.alvovio.secure.client.model.ResignRequest;
import co.alvovio.secure.client.model.ResignResponse;
import co.alvovio.secure.client.model.ResignStreamRequest;
import co.alvovio.secure.client.model.SignRequest;
import co.alvovio.secure.client.model.SignResponse;
import co.alvovio.secure.client.model.SignStreamRequest;
import co.alvovio.secure.client.model.SupportedAlgorithm;
import co.alvovio.secure.client.model.VerifySignatureRequest;
import co.alvovio.secure.client.model.VerifySignatureResponse;
import co.alvovio.secure.client.model.VerifySignatureStreamRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

import standin.StandInKeys.Alg;
import standin.StandInKeys.Refused;
import standin.StandInKeys.StoredKey;

public final class StandInServer {

    private static final Base64.Encoder B64 = Base64.getEncoder();
    private static final Base64.Decoder UNB64 = Base64.getDecoder();
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final Properties settings;
    private final StandInKeys keys = new StandInKeys();
    /** Live sessions: bearer token to the client id it was given to ("" for a user session). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Per client id: [all operations, streamed operations] since the start. */
    private final Map<String, AtomicLong[]> usage = new ConcurrentHashMap<>();
    private final HttpServer http;

    private StandInServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.createContext("/", this::handle);
        this.http.start();
    }

    /** Starts the service on loopback; port 0 takes a free one. */
    public static StandInServer start(int port, Path settingsFile) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile)) {
            p.load(in);
        }
        return new StandInServer(port, p);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8091);
        Path settingsFile = Path.of(System.getProperty("standin.settings", "stubs/standin.properties"));
        StandInServer s = start(port, settingsFile);
        System.out.println("Stand-in service listening on http://localhost:" + s.port()
                + " (settings " + settingsFile.toAbsolutePath() + "). Stop it with Ctrl+C.");
    }

    // ---------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            if (p.length >= 3 && p[0].equals("api") && p[1].equals("authenticate") && method.equals("POST")) {
                authenticate(ex, p[2]);
                return;
            }
            String clientId = sessions.get(bearerToken(ex));
            if (clientId == null) {
                throw new Refused(401, "A live bearer token is required");
            }
            if (!clientId.isEmpty()) {
                AtomicLong[] u = usageOf(clientId);
                u[0].incrementAndGet();
                if (p.length > 2 && p[2].equals("stream")) {
                    u[1].incrementAndGet();
                }
            }
            route(ex, method, p);
        } catch (Refused r) {
            sendError(ex, r.status, r.getMessage());
        } catch (GeneralSecurityException | RuntimeException e) {
            sendError(ex, 400, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] p) throws IOException, GeneralSecurityException {
        String path = String.join("/", p);
        if (path.startsWith("api/key-management/keys")) {
            keyManagement(ex, method, p);
        } else if (path.equals("api/key-management/supported-algorithms") && method.equals("GET")) {
            List<SupportedAlgorithm> list = new ArrayList<>();
            for (Alg a : StandInKeys.ALGORITHMS) {
                list.add(new SupportedAlgorithm().kty(a.kty()).alg(a.alg()));
            }
            sendJson(ex, 200, list);
        } else if (p.length == 3 && p[1].equals("license") && method.equals("GET")) {
            licence(ex, p[2]);
        } else if (path.startsWith("api/crypto/stream/") && method.equals("POST")) {
            stream(ex, path.substring("api/crypto/stream/".length()));
        } else if (p.length == 3 && p[1].equals("crypto") && method.equals("POST")) {
            crypto(ex, p[2]);
        } else {
            throw new Refused(404, "No such operation: " + method + " /" + path);
        }
    }

    // ---------------- sign-in stand-in

    private void authenticate(HttpExchange ex, String kind) throws IOException {
        String id;
        String secret;
        String expected;
        if (kind.equals("app")) {
            AppAuthRequest r = read(ex, AppAuthRequest.class);
            id = r.getClientId();
            secret = r.getClientSecret();
            expected = settings.getProperty("client." + id + ".secret");
        } else if (kind.equals("login")) {
            AuthRequest r = read(ex, AuthRequest.class);
            id = "";
            secret = r.getPassword();
            expected = settings.getProperty("user." + r.getUsername() + ".password");
        } else {
            throw new Refused(404, "No such operation: " + kind);
        }
        if (expected == null || !expected.equals(secret)) {
            throw new Refused(401, "Unknown credentials");
        }
        byte[] t = new byte[32];
        new SecureRandom().nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        sessions.put(token, id);
        sendJson(ex, 200, new AuthResponse().token(token));
    }

    private AtomicLong[] usageOf(String clientId) {
        return usage.computeIfAbsent(clientId, c -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
    }

    private static String bearerToken(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private void licence(HttpExchange ex, String clientId) throws IOException {
        if (settings.getProperty("client." + clientId + ".secret") == null) {
            throw new Refused(404, "Unknown client: " + clientId);
        }
        AtomicLong[] u = usageOf(clientId);
        LicenseInfoResponse r = new LicenseInfoResponse()
                .details(new LicenseInfoResponseDetails()
                        .clientId(clientId)
                        .contractType(settings.getProperty("client." + clientId + ".contractType"))
                        .expiryDate(settings.getProperty("client." + clientId + ".expiryDate")))
                .status(new LicenseInfoResponseStatus()
                        .clientId(clientId)
                        .totalOperationsUsed(u[0].get())
                        .streamingOperationsUsed(u[1].get()));
        sendJson(ex, 200, r);
    }

    // ---------------- key management

    private void keyManagement(HttpExchange ex, String method, String[] p) throws IOException, GeneralSecurityException {
        String sub = p.length > 3 ? p[3] : null;
        if (sub == null && method.equals("GET")) {
            ListKeysResponse r = new ListKeysResponse();
            for (StoredKey k : keys.all()) {
                r.addKeysItem(export(k));
            }
            sendJson(ex, 200, r.totalCount(r.getKeys().size()));
        } else if (sub == null && method.equals("POST")) {
            KeyGenerationRequest r = read(ex, KeyGenerationRequest.class);
            StoredKey k = keys.generate(r.getKid(), r.getKty(), r.getAlg());
            setMetadata(k, r.getKeyOps(), r.getExportable(), r.getExpiresAt(), r.getSoftLimitExpiration(),
                    r.getMaxUsageLimit(), r.getSoftUsageLimit());
            sendEmpty(ex, 201);
        } else if ("import".equals(sub) && p.length == 4 && method.equals("POST")) {
            KeyImportRequest r = read(ex, KeyImportRequest.class);
            StoredKey k = keys.importKey(r.getKid(), r.getKty(), r.getAlg(), r.getPublicKey(), r.getPrivateKey());
            setMetadata(k, r.getKeyOps(), r.getExportable(), r.getExpiresAt(), r.getSoftLimitExpiration(),
                    r.getMaxUsageLimit(), r.getSoftUsageLimit());
            sendEmpty(ex, 201);
        } else if ("import-pkcs12".equals(sub) && p.length == 4 && method.equals("POST")) {
            ImportPkcs12Metadata r = read(ex, ImportPkcs12Metadata.class);
            keys.importPkcs12(r.getKid(), r.getP12FileBase64(), r.getP12Password());
            sendEmpty(ex, 201);
        } else if (p.length == 4 && method.equals("GET")) {
            sendJson(ex, 200, export(keys.get(sub)));
        } else if (p.length == 4 && method.equals("DELETE")) {
            keys.remove(sub);
            sendEmpty(ex, 204);
        } else if (p.length == 5 && p[4].equals("revoke") && method.equals("POST")) {
            StoredKey k = keys.get(sub);
            synchronized (k) {
                k.status = "REVOKED";
            }
            sendEmpty(ex, 204);
        } else {
            throw new Refused(404, "No such operation: " + method + " " + String.join("/", p));
        }
    }

    private static void setMetadata(StoredKey k, List<String> keyOps, Boolean exportable, String expiresAt,
                                    String softLimitExpiration, Integer maxUsageLimit, Integer softUsageLimit) {
        synchronized (k) {
            k.keyOps = keyOps;
            k.exportable = exportable;
            k.expiresAt = expiresAt;
            k.softLimitExpiration = softLimitExpiration;
            k.maxUsageLimit = maxUsageLimit;
            k.softUsageLimit = softUsageLimit;
        }
    }

    /** The key's metadata and Base64 X.509 public key; never private material. */
    private static ExportKey200Response export(StoredKey k) {
        synchronized (k) {
            return new ExportKey200Response()
                    .kid(k.kid).uuid(k.uuid).kty(k.kty).alg(k.alg.alg())
                    .publicKey(k.publicKey == null ? null : B64.encodeToString(k.publicKey.getEncoded()))
                    .keyOps(k.keyOps).exportable(k.exportable)
                    .createdAt(k.createdAt).expiresAt(k.expiresAt).softLimitExpiration(k.softLimitExpiration)
                    .usageCount(k.usageCount).lastUsedAt(k.lastUsedAt)
                    .softUsageLimit(k.softUsageLimit).maxUsageLimit(k.maxUsageLimit)
                    .status(k.status);
        }
    }

    // ---------------- whole-data operations (Base64 in JSON)

    private void crypto(HttpExchange ex, String op) throws IOException, GeneralSecurityException {
        switch (op) {
            case "encrypt" -> {
                EncryptRequest r = read(ex, EncryptRequest.class);
                byte[] out = StandInKeys.encrypt(keys.forUse(r.getKid(), true), UNB64.decode(r.getData()));
                sendJson(ex, 200, new EncryptResponse().encryptedData(B64.encodeToString(out)));
            }
            case "decrypt" -> {
                DecryptRequest r = read(ex, DecryptRequest.class);
                byte[] out = StandInKeys.decrypt(keys.forReverse(r.getKid(), true), UNB64.decode(r.getEncryptedData()));
                sendJson(ex, 200, new DecryptResponse().decryptedData(B64.encodeToString(out)));
            }
            case "sign" -> {
                SignRequest r = read(ex, SignRequest.class);
                byte[] sig = StandInKeys.sign(keys.forUse(r.getKid(), false), UNB64.decode(r.getData()));
                sendJson(ex, 200, new SignResponse().signature(B64.encodeToString(sig)));
            }
            case "verify" -> {
                VerifySignatureRequest r = read(ex, VerifySignatureRequest.class);
                sendJson(ex, 200, new VerifySignatureResponse().valid(
                        verify(r.getKid(), UNB64.decode(r.getData()), UNB64.decode(r.getSignature()))));
            }
            case "reencrypt" -> {
                ReencryptRequest r = read(ex, ReencryptRequest.class);
                byte[] out = reencrypt(r.getOldKid(), r.getNewKid(), UNB64.decode(r.getEncryptedData()));
                sendJson(ex, 200, new ReencryptResponse().reencryptedData(B64.encodeToString(out)));
            }
            case "resign" -> {
                ResignRequest r = read(ex, ResignRequest.class);
                byte[] sig = resign(r.getOldKid(), r.getNewKid(), UNB64.decode(r.getData()),
                        UNB64.decode(r.getOldSignature()));
                sendJson(ex, 200, new ResignResponse().newSignature(B64.encodeToString(sig)));
            }
            default -> throw new Refused(404, "No such operation: " + op);
        }
    }

    private boolean verify(String kid, byte[] data, byte[] signature) throws GeneralSecurityException {
        StoredKey k = keys.forReverse(kid, false);
        return StandInKeys.verify(k.alg, k.publicKey, data, signature);
    }

    private byte[] reencrypt(String oldKid, String newKid, byte[] data) throws GeneralSecurityException {
        byte[] plain = StandInKeys.decrypt(keys.forReverse(oldKid, true), data);
        return StandInKeys.encrypt(keys.forUse(newKid, true), plain);
    }

    private byte[] resign(String oldKid, String newKid, byte[] data, byte[] oldSignature)
            throws GeneralSecurityException {
        if (!verify(oldKid, data, oldSignature)) {
            throw new Refused(400, "The old signature is not valid for key " + oldKid);
        }
        return StandInKeys.sign(keys.forUse(newKid, false), data);
    }

    // ---------------- streamed operations (multipart: JSON "metadata" and binary "file")

    private void stream(HttpExchange ex, String op) throws IOException, GeneralSecurityException {
        Map<String, byte[]> parts = readMultipart(ex);
        String meta = new String(parts.getOrDefault("metadata", "{}".getBytes()), StandardCharsets.UTF_8);
        byte[] file = parts.get("file");
        if (file == null) {
            throw new Refused(400, "The multipart upload has no file part");
        }
        switch (op) {
            case "encrypt" -> sendBytes(ex, StandInKeys.encrypt(
                    keys.forUse(parse(meta, EncryptStreamRequest.class).getKid(), true), file));
            case "decrypt" -> sendBytes(ex, StandInKeys.decrypt(
                    keys.forReverse(parse(meta, DecryptStreamRequest.class).getKid(), true), file));
            case "sign" -> sendBytes(ex, StandInKeys.sign(
                    keys.forUse(parse(meta, SignStreamRequest.class).getKid(), false), file));
            case "verify" -> {
                VerifySignatureStreamRequest r = parse(meta, VerifySignatureStreamRequest.class);
                sendJson(ex, 200, new VerifySignatureResponse().valid(
                        verify(r.getKid(), file, UNB64.decode(r.getSignatureBase64()))));
            }
            case "resign" -> {
                ResignStreamRequest r = parse(meta, ResignStreamRequest.class);
                sendBytes(ex, resign(r.getOldKid(), r.getNewKid(), file, UNB64.decode(r.getOldSignatureBase64())));
            }
            case "reencrypt" -> {
                ReencryptStreamRequest r = parse(meta, ReencryptStreamRequest.class);
                sendBytes(ex, reencrypt(r.getOldKid(), r.getNewKid(), file));
            }
            case "utility/encrypt" -> {
                CryptoKeyUtilityApi r = parse(meta, CryptoKeyUtilityApi.class);
                Alg a = StandInKeys.algorithm(r.getKty(), r.getAlg());
                sendBytes(ex, StandInKeys.encryptWithPublic(a, StandInKeys.decodePublic(a, r.getPublicKey()), file));
            }
            case "utility/verify" -> {
                CryptoSignatureUtilityApi r = parse(meta, CryptoSignatureUtilityApi.class);
                Alg a = StandInKeys.algorithm(r.getKty(), r.getAlg());
                boolean valid = StandInKeys.verify(a, StandInKeys.decodePublic(a, r.getPublicKey()), file,
                        UNB64.decode(r.getSignatureBase64()));
                sendJson(ex, 200, new VerifySignatureResponse().valid(valid));
            }
            default -> throw new Refused(404, "No such operation: stream/" + op);
        }
    }

    private static Map<String, byte[]> readMultipart(HttpExchange ex) throws IOException {
        MediaType type = MediaType.parse(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            throw new Refused(400, "Expected a multipart/form-data upload");
        }
        Map<String, byte[]> parts = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(ex.getRequestBody())), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String cd = String.valueOf(part.headers().get("Content-Disposition"));
                Matcher m = PART_NAME.matcher(cd);
                parts.put(m.find() ? m.group(1) : "", part.body().readByteArray());
            }
        } catch (java.net.ProtocolException e) {
            throw new Refused(400, "Malformed multipart upload: " + e.getMessage());
        }
        return parts;
    }

    // ---------------- bodies

    private static <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        return parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type);
    }

    private static <T> T parse(String json, Class<T> type) {
        T value = JSON.getGson().fromJson(json, type);
        if (value == null) {
            throw new Refused(400, "A JSON body is required");
        }
        return value;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, JSON.serialize(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, body);
    }

    private static void sendEmpty(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        sendJson(ex, status, Map.of("status", status, "error", String.valueOf(message)));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
