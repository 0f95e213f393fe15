/*
 * Wraps generated REST client classes behind one object that a command-line tool calls for
 * authentication, key management, license lookup, single-shot crypto operations and file
 * streaming. The constructor reads connection settings from a Properties object, points the
 * ApiClient at a server and rebuilds its OkHttp client, then builds the five API objects on that
 * same ApiClient. An authenticate method stores the returned token and installs it on the shared
 * ApiClient, so every later call through any of the five API objects carries it. Streaming methods
 * build a multipart call through the generated streaming API and run its request on the configured
 * HTTP client, either copying the binary reply into a file or parsing a verification result. When
 * progress is enabled, a network interceptor rewraps uploaded file parts so their bytes are
 * counted and logged.
 */
package co.alvovio.ankasecure.openapi.client;

import co.alvovio.secure.client.api.AuthenticationApi;
import co.alvovio.secure.client.api.KeyManagementApi;
import co.alvovio.secure.client.api.LicenseManagementApi;
import co.alvovio.secure.client.api.SecureApi;
import co.alvovio.secure.client.api.SecureStreamingApi;
import co.alvovio.secure.client.invoker.ApiClient;
import co.alvovio.secure.client.invoker.ApiException;
import co.alvovio.secure.client.invoker.Configuration;
import co.alvovio.secure.client.invoker.JSON;
import co.alvovio.secure.client.invoker.auth.HttpBearerAuth;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AnkaSecureOpenApiClient is a Java client interface to interact with the
 * Anka Secure OpenAPI. It wraps multiple generated API classes into a single
 * interface (this class), providing methods for key-management, encryption,
 * decryption, etc.
 *
 * <p>Typical usage: AnkaSecureOpenApiClient client =
 * new AnkaSecureOpenApiClient(bundle, props);
 * client.authenticateUser(...);
 * client.generateKey(...);
 * client.encrypt(...);
 * ...
 */
public class AnkaSecureOpenApiClient {

  /**
   * userLogger carries messages meant for the person running the tool, and devLogger carries
   * diagnostic detail; both are static so the static nested ProgressTrackingRequestBody can log
   * through userLogger.
   */
  private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
  private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

  private final ResourceBundle messages;
  private final Properties openApiProps; // all CLI properties (server base URL, ports, etc.)
  /**
   * The single ApiClient every API object is built on, so server settings, the HTTP client and the
   * bearer token set on it reach every call made through this class.
   */
  private final ApiClient apiClient;

  // Generated API instances
  private final AuthenticationApi authenticationApi;
  private final KeyManagementApi keyManagementApi;
  private final SecureApi secureApi;
  private final SecureStreamingApi streamingApi;
  private final LicenseManagementApi licenseApi;
  /**
   * Null until authenticateApplication or authenticateUser succeeds; then holds the most recent
   * token returned by the server.
   */
  private String currentAccessToken;

  // Read from the 'openapi.enableProgressBar' CLI property
  private boolean progressBarEnabled;

  /**
   * Constructor that sets up everything: reading properties, creating the generated
   * client.
   */
  public AnkaSecureOpenApiClient(ResourceBundle messages, Properties cliProperties) {
    this.messages = messages;
    this.openApiProps = cliProperties;

    // Initialize base ApiClient from generated code
    this.apiClient = Configuration.getDefaultApiClient();
    this.apiClient.setUserAgent("Anka Secure CLI");

    // The server and HTTP settings are applied to apiClient before the API objects are built on
    // it; those objects keep using this same apiClient.
    applyServerVariables();
    configureHttpClient();

    // Create the generated API instances
    this.authenticationApi = new AuthenticationApi(apiClient);
    this.keyManagementApi = new KeyManagementApi(apiClient);
    this.secureApi = new SecureApi(apiClient);
    this.streamingApi = new SecureStreamingApi(apiClient);
    this.licenseApi = new LicenseManagementApi(apiClient);

    this.currentAccessToken = null;
  }

  /**
   * Reads scheme, host, and port from CLI properties (openapi.scheme, openapi.host, openapi.port).
   * If they're all present, selects server index 0 and sets its server variables.
   */
  private void applyServerVariables() {
    String scheme = openApiProps.getProperty("openapi.scheme");
    String host = openApiProps.getProperty("openapi.host");
    String port = openApiProps.getProperty("openapi.port");

    // If all three are non-null/blank, we'll override the defaults from the OpenAPI spec
    if (!isNullOrBlank(scheme) && !isNullOrBlank(host) && !isNullOrBlank(port)) {
      // Partial settings are ignored as a whole: a scheme and host without a port leave the
      // codegen defaults in place, and the port string is passed on without being checked as a
      // number.
      apiClient.setServerIndex(0);

      Map<String, String> serverVars = new HashMap<>();
      serverVars.put("scheme", scheme);
      serverVars.put("host", host);
      serverVars.put("port", port);

      apiClient.setServerVariables(serverVars);

      userLogger.debug("Server variables => scheme={}, host={}, port={}", scheme, host, port);
      devLogger.info("Server variables => scheme={}, host={}, port={}", scheme, host, port);
    } else {
      devLogger.info("No valid scheme/host/port found or incomplete. Using defaults from codegen.");
    }
  }

  /**
   * Configures the OkHttpClient with connect/read/write timeouts, debugging, insecure TLS if
   * requested, optional Proxy info, etc.
   */
  private void configureHttpClient() {
    // Timeouts
    int connectTimeoutMs =
        parseIntOrDefault(openApiProps.getProperty("openapi.connectTimeoutMs"), 10000);
    // Missing, blank or non-numeric values fall back to the defaults through parseIntOrDefault; a
    // value of 0 passes through unchanged, and OkHttp treats 0 as no timeout.
    int readTimeoutMs =
        parseIntOrDefault(openApiProps.getProperty("openapi.readTimeoutMs"), 30000);
    int writeTimeoutMs =
        parseIntOrDefault(openApiProps.getProperty("openapi.writeTimeoutMs"), 30000);

    // Debugging
    boolean debugging =
        Boolean.parseBoolean(openApiProps.getProperty("openapi.debugging", "false"));

    // Insecure TLS
    boolean insecureSkipTlsVerify =
        Boolean.parseBoolean(openApiProps.getProperty("openapi.insecureSkipTlsVerify", "false"));

    // "enable progress bar"
    // We'll store it in a field so we can add the interceptor
    progressBarEnabled =
        Boolean.parseBoolean(openApiProps.getProperty("openapi.enableProgressBar", "false"));

    // Proxy details:
    String proxyHost = openApiProps.getProperty("openapi.proxyHost");
    String proxyPort = openApiProps.getProperty("openapi.proxyPort");
    String proxyUser = openApiProps.getProperty("openapi.proxyUser");
    String proxyPass = openApiProps.getProperty("openapi.proxyPassword");

    // 1) Get default OkHttpClient from apiClient => modify it
    OkHttpClient.Builder builder = apiClient.getHttpClient().newBuilder();
    builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
    builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
    builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

    // Proxy:
    if (!isNullOrBlank(proxyHost) && !isNullOrBlank(proxyPort)) {
      try {
        // A non-numeric port jumps to the catch below, which logs a warning and leaves the client
        // without any proxy; the timeouts and other settings are still applied.
        int p = Integer.parseInt(proxyPort);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, p));
        builder.proxy(proxy);

        // If we have proxyUser/proxyPassword => basic auth
        if (!isNullOrBlank(proxyUser) && !isNullOrBlank(proxyPass)) {
          // OkHttp calls this authenticator when the proxy demands credentials, and the lambda
          // answers by resending the same request with a Basic Proxy-Authorization header built
          // from the captured user and password.
          Authenticator proxyAuth = (route, response) -> {
            String credential = Credentials.basic(proxyUser, proxyPass);
            return response.request()
                .newBuilder()
                .header("Proxy-Authorization", credential)
                .build();
          };
          // Credentials are only attached when both the user and the password are non-blank; with
          // only one of them, the proxy is used without authentication.
          builder.proxyAuthenticator(proxyAuth);
        }
        // Only the host, port and user are logged here, never the proxy password.
        userLogger.debug("Configured proxy => host={}, port={}, user={}", proxyHost, proxyPort, proxyUser);
      } catch (NumberFormatException ex) {
        userLogger.warn("Invalid proxy port: '{}'", proxyPort);
        devLogger.trace("Invalid proxy port: '{}'", proxyPort, ex);
      }
    }

    // Insecure TLS
    if (insecureSkipTlsVerify) {
      try {
        TrustManager[] trustAll =
            new TrustManager[]{
                new X509TrustManager() {
                  @Override
                  public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                  @Override
                  public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                  @Override
                  public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                  }
                }
            };
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAll, new SecureRandom());
        builder.sslSocketFactory(sc.getSocketFactory(), (X509TrustManager) trustAll[0]);
        builder.hostnameVerifier((hostname, session) -> true);
        userLogger.warn("********************************************************");
        userLogger.warn("* insecureSkipTlsVerify=true => Trusting ALL certificates!");
        userLogger.warn("********************************************************");
      } catch (NoSuchAlgorithmException | KeyManagementException e) {
        devLogger.trace("Error setting insecureSkipTlsVerify: {}", e.getMessage(), e);
      }
    }

    // If progressBarEnabled => add an interceptor to track multi-part upload
    if (progressBarEnabled) {
      // Added as a network interceptor, so it sees the request as it goes onto the connection,
      // after OkHttp has already filled in headers such as Content-Type.
      builder.addNetworkInterceptor(new ProgressInterceptor());
      devLogger.debug("Enabled progress bar for streaming uploads.");
    }

    // Build final OkHttpClient to set in apiClient
    OkHttpClient newClient = builder.build();
    // Only now do the timeouts, proxy and interceptor take effect, because apiClient keeps using
    // its previous client until this replacement.
    apiClient.setHttpClient(newClient);
    apiClient.setDebugging(debugging);

    devLogger.debug("HttpClient => connectTimeoutMs={}, readTimeoutMs={}, writeTimeoutMs={}, debugging={}",
        connectTimeoutMs, readTimeoutMs, writeTimeoutMs, debugging);
  }

  /**
   * Simple helper to check if a string is null or blank.
   *
   * @param str Could be null or blank
   * @return true if null or blank
   */
  private boolean isNullOrBlank(String str) {
    // Whitespace-only input such as "   " also counts as blank.
    return str == null || str.isBlank();
  }

  /** Simple helper to parse int or default. */
  private int parseIntOrDefault(String val, int def) {
    // The value is trimmed before parsing, so " 5000 " yields 5000, while "5s" or "abc" yields
    // def.
    if (val == null || val.isBlank()) return def;
    try {
      return Integer.parseInt(val.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Authenticate the application clientId/clientSecret => JWT. Then set Bearer token on our API
   * client.
   */
  public void authenticateApplication(String clientId, String clientSecret)
          throws ApiException {
    // Only the clientId is logged; the secret is never written to the log.
    devLogger.debug("authenticateApplication() => clientId={}", clientId);

    AppAuthRequest req = new AppAuthRequest();
    req.setClientId(clientId);
    req.setClientSecret(clientSecret);

    // If appAuth throws, the assignment below is skipped, so any earlier token stays both in
    // currentAccessToken and on the client.
    AuthResponse resp = authenticationApi.appAuth(req);
    currentAccessToken = resp.getToken();
    applyBearerToken(currentAccessToken);
  }

  /** Authenticate a user => JWT, then set Bearer token. */
  public void authenticateUser(String username, String password)
          throws ApiException {
    devLogger.debug("authenticateUser() => username={}", username);

    AuthRequest req = new AuthRequest();
    req.setUsername(username);
    req.setPassword(password);

    // As with application login, a failing login call leaves the previously applied token
    // untouched.
    AuthResponse resp = authenticationApi.login(req);
    currentAccessToken = resp.getToken();
    applyBearerToken(currentAccessToken);
  }

  /** Sets the current token so subsequent requests have Authorization: Bearer. */
  private void applyBearerToken(String token) {
    // When the generated client has a scheme registered as "bearerAuth", the token is set on it;
    // otherwise it falls back to a raw Authorization default header with the "Bearer " prefix
    // added here.
    Object authObj = apiClient.getAuthentication("bearerAuth");
    if (authObj instanceof HttpBearerAuth) {
      ((HttpBearerAuth) authObj).setBearerToken(token);
    } else {
      apiClient.addDefaultHeader("Authorization", "Bearer " + token);
    }
    devLogger.debug("Bearer token applied to ApiClient");
  }

  /**
   * The request is dereferenced for logging before the API call, so a null request fails with a
   * NullPointerException before anything is sent.
   */
  public void generateKey(KeyGenerationRequest request) throws ApiException {
    devLogger.debug(
        "generateKey() => kid={}, kty={}, alg={}",
        request.getKid(),
        request.getKty(),
        request.getAlg());
    keyManagementApi.generateKey(request);
  }

  public void importKey(KeyImportRequest request) throws ApiException {
    devLogger.debug(
        "importKey() => kid={}, kty={}, alg={}",
        request.getKid(),
        request.getKty(),
        request.getAlg());
    keyManagementApi.importKey(request);
  }

  public void importPrivateKeyPkcs12(ImportPkcs12Metadata p12data) throws ApiException {
    devLogger.debug("importPrivateKeyPkcs12() => kid={}", p12data.getKid());
    keyManagementApi.importPrivateKeyPkcs12(p12data);
  }

  /**
   * Thin delegation; unlike most methods here it needs no argument and returns the server's key
   * list as is.
   */
  public ListKeysResponse listKeys() throws ApiException {
    devLogger.debug("listKeys() => calling GET /api/key-management/keys");
    return keyManagementApi.listAllKeys();
  }

  public ExportKey200Response exportKey(String kid) throws ApiException {
    devLogger.debug("exportKey() => kid={}", kid);
    return keyManagementApi.exportKey(kid);
  }

  /**
   * removeKey and revokeKey below each delegate to a separate generated operation with the same
   * kid argument.
   */
  public void removeKey(String kid) throws ApiException {
    devLogger.debug("removeKey() => kid={}", kid);
    keyManagementApi.removeKey(kid);
  }

  public List<SupportedAlgorithm> getSupportedAlgorithms() throws ApiException {
    devLogger.debug("getSupportedAlgorithms() => calling /api/key-management/supported-algorithms");
    return keyManagementApi.getSupportedAlgorithms();
  }

  public void revokeKey(String kid) throws ApiException {
    devLogger.debug("revokeKey() => kid={}", kid);
    keyManagementApi.revokeKey(kid);
  }

  /**
   * The clientId is sent as the argument of the license lookup and is also logged at debug level.
   */
  public LicenseInfoResponse getLicenseInfo(String clientId) throws ApiException {
    devLogger.debug("getLicenseInfo() => clientId={}", clientId);
    return licenseApi.getLicenseInfo(clientId);
  }

  /**
   * Like the other single-shot crypto methods, this logs the key id from the request and returns
   * the generated response unchanged; any failure surfaces as the generated ApiException.
   */
  public EncryptResponse encrypt(EncryptRequest req) throws ApiException {
    devLogger.debug("encrypt() => kid={}", req.getKid());
    return secureApi.encrypt(req);
  }

  public DecryptResponse decrypt(DecryptRequest req) throws ApiException {
    devLogger.debug("decrypt() => kid={}", req.getKid());
    return secureApi.decrypt(req);
  }

  public SignResponse signData(SignRequest req) throws ApiException {
    devLogger.debug("signData() => kid={}", req.getKid());
    return secureApi.sign(req);
  }

  public VerifySignatureResponse verifyData(VerifySignatureRequest req)
          throws ApiException {
    devLogger.debug("verifyData() => kid={}", req.getKid());
    return secureApi.verifySignature(req);
  }

  public ReencryptResponse reencryptData(ReencryptRequest req) throws ApiException {
    // Re-encryption names both the key the data is currently under and the key it moves to, and
    // both ids are logged.
    devLogger.debug("reencryptData() => oldKid={}, newKid={}", req.getOldKid(), req.getNewKid());
    return secureApi.reencrypt(req);
  }

  public ResignResponse resignData(ResignRequest req) throws ApiException {
    devLogger.debug("resignData() => oldKid={}, newKid={}", req.getOldKid(), req.getNewKid());
    return secureApi.resign(req);
  }

  public void encryptFileStream(EncryptStreamRequest meta, String inputFile, String outputFile)
          throws ApiException, IOException {
    // The File only wraps the path; no existence check happens here, so a missing input file only
    // fails once the generated code or OkHttp reads it.
    File inFile = new File(inputFile);
    // Only the request inside this Call is used: the helper below runs a fresh call built from it
    // on the configured HTTP client.
    Call call = streamingApi.encryptStreamCall(meta, inFile, null);
    performStreamingCallAndWriteToFile(call, outputFile, "encryptFileStream");
  }

  public void decryptFileStream(DecryptStreamRequest meta, String inputFile, String outputFile)
          throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.decryptStreamCall(meta, inFile, null);
    performStreamingCallAndWriteToFile(call, outputFile, "decryptFileStream");
  }

  public void signFileStream(SignStreamRequest meta, String inputFile, String outputFile)
          throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.signDataStreamCall(meta, inFile, null);
    performStreamingCallAndWriteToFile(call, outputFile, "signFileStream");
  }

  public boolean verifyFileStream(VerifySignatureStreamRequest meta, String inputFile)
          throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.verifySignatureStreamCall(meta, inFile, null);
    // Executed directly instead of through performStreamingCallAndWriteToFile because the reply is
    // JSON to parse, not bytes to save.
    Response resp = streamingApi.getApiClient().getHttpClient().newCall(call.request()).execute();
    if (!resp.isSuccessful()) {
      if (resp.body() != null) resp.body().close();
      // Unlike the file helper, this error carries the status code and headers but not the
      // response body text.
      throw new ApiException(
          "HTTP " + resp.code() + " in verifyFileStream: " + resp.message(), resp.code(),
          resp.headers().toMultimap(), null);
    }
    try (ResponseBody body = resp.body()) {
      if (body == null) {
        throw new ApiException("Response body is null in verifyFileStream.");
      }
      // The whole JSON reply is read into memory and mapped with the generated Gson instance; only
      // its valid flag is returned.
      String json = body.string();
      VerifySignatureResponse ver =
          JSON.getGson().fromJson(json, VerifySignatureResponse.class);
      return ver.getValid();
    }
  }

  public void resignFileStream(ResignStreamRequest meta, String inputFile, String outputFile)
          throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.resignDataStreamCall(meta, inFile, null);
    performStreamingCallAndWriteToFile(call, outputFile, "resignFileStream");
  }

  public void reencryptFileStream(
      ReencryptStreamRequest meta, String inputFile, String outputFile)
      throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.reencryptDataStreamCall(meta, inFile, null);
    performStreamingCallAndWriteToFile(call, outputFile, "reencryptFileStream");
  }

  public void encryptUtilityStream(
      CryptoKeyUtilityApi meta, String inputFile, String outputFile)
      throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.encryptUtilityStreamCall(meta, inFile, null);
    // The label differs from the method name, so logs and error messages for this method say
    // encryptFilePublicKeyStream.
    performStreamingCallAndWriteToFile(call, outputFile, "encryptFilePublicKeyStream");
  }

  public boolean verifySignatureUtilityStream(
      CryptoSignatureUtilityApi meta, String inputFile)
      throws ApiException, IOException {
    File inFile = new File(inputFile);
    Call call = streamingApi.verifySignatureUtilityStreamCall(meta, inFile, null);
    // Same flow as verifyFileStream, with verifySignaturePublicKeyStream as the name used in error
    // messages.
    Response resp = streamingApi.getApiClient().getHttpClient().newCall(call.request()).execute();
    if (!resp.isSuccessful()) {
      if (resp.body() != null) resp.body().close();
      throw new ApiException(
          "HTTP " + resp.code() + " in verifySignaturePublicKeyStream: " + resp.message(), resp.code(),
          resp.headers().toMultimap(), null);
    }
    try (ResponseBody body = resp.body()) {
      if (body == null) {
        throw new ApiException("Response body is null in verifySignaturePublicKeyStream.");
      }
      String json = body.string();
      VerifySignatureResponse ver =
          JSON.getGson().fromJson(json, VerifySignatureResponse.class);
      return ver.getValid();
    }
  }

  /**
   * Helper method to handle streaming response (2xx => binary bytes => write to output file).
   */
  private void performStreamingCallAndWriteToFile(Call call, String outputFile, String label)
          throws ApiException, IOException {

    devLogger.debug("{} => streaming data to outputFile='{}'", label, outputFile);

    Response response = null;
    try {
      // Uses the HTTP client of the ApiClient the streaming API was built with, so the configured
      // timeouts, proxy and progress interceptor apply to these uploads.
      response = streamingApi.getApiClient().getHttpClient().newCall(call.request()).execute();
      if (!response.isSuccessful()) {
        // On a non-2xx reply the body is read in full as text and placed in the ApiException, so
        // the caller can see the server's error payload.
        String responseBody = (response.body() != null) ? response.body().string() : null;
        Map<String, List<String>> headers = response.headers().toMultimap();
        throw new ApiException(
            "HTTP " + response.code() + " in " + label + ": " + response.message(),
            response.code(),
            headers,
            responseBody);
      }

      // 2xx => stream to file
      try (ResponseBody body = response.body();
           InputStream inStream = (body != null) ? body.byteStream() : null;
           FileOutputStream outStream = new FileOutputStream(outputFile)) {

        // All three resources are opened before this check, so a null body still leaves an empty
        // output file created or truncated at outputFile.
        if (inStream == null) {
          throw new ApiException("Null response body in " + label);
        }

        // The reply is copied in 8192-byte chunks so large files never sit fully in memory; for
        // example, a 20000-byte reply is written as 8192, 8192 and then 3616 bytes.
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inStream.read(buffer)) != -1) {
          outStream.write(buffer, 0, bytesRead);
        }
      }

    } catch (IOException e) {
      // I/O failures from executing the call, opening the output file or copying are reported as
      // ApiException carrying only the original message text.
      throw new ApiException("I/O error in " + label + ": " + e.getMessage());
    } finally {
      // Closing here covers the paths where the inner try-with-resources was never reached, such
      // as the non-2xx throw above.
      if (response != null && response.body() != null) {
        response.body().close();
      }
    }
  }

  // ===================== INNER CLASS:  ProgressInterceptor & ProgressTrackingRequestBody

  /**
   * This interceptor modifies the request at the network level, replacing each file part's body
   * with a wrapper that logs progress.
   */
  private class ProgressInterceptor implements Interceptor {
    /**
     * Requests whose body is not multipart pass through unchanged; this also covers requests with
     * no body, since instanceof is false for null.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
      Request originalReq = chain.request();
      RequestBody originalBody = originalReq.body();

      // If not multipart, skip.
      if (!(originalBody instanceof MultipartBody)) {
        return chain.proceed(originalReq);
      }
      MultipartBody multipartBody = (MultipartBody) originalBody;

      // Build a new MultipartBody, wrapping any file parts with ProgressTrackingRequestBody
      MultipartBody.Builder newBodyBuilder =
          new MultipartBody.Builder(multipartBody.boundary()).setType(MultipartBody.FORM);

      for (int i = 0; i < multipartBody.parts().size(); i++) {
        MultipartBody.Part part = multipartBody.part(i);
        Headers headers = part.headers();
        RequestBody body = part.body();

        // parse Content-Disposition to see if there's a filename
        String cd = (headers != null) ? headers.get("Content-Disposition") : null;
        // A part with no Content-Disposition header, or no name in it, is re-added under the name
        // "file".
        String name = extractName(cd);
        String fn = extractFilename(cd);

        // If filename not empty, we consider it a file => wrap
        RequestBody newPartBody = body;
        // Only parts with a non-blank filename are wrapped; plain form fields keep their original
        // body.
        if (fn != null && !fn.isBlank()) {
          newPartBody = new ProgressTrackingRequestBody(body);
        }
        // Each part is rebuilt from name, filename and body alone, so its Content-Disposition is
        // regenerated and any other header the original part had is not carried over.
        newBodyBuilder.addFormDataPart(name, fn, newPartBody);
      }

      MultipartBody newBody = newBodyBuilder.build();
      // The method and headers are kept; only the body is swapped for the rebuilt multipart body.
      Request newReq = originalReq.newBuilder().method(originalReq.method(), newBody).build();
      return chain.proceed(newReq);
    }

    /**
     * The whole segment is lowercased before matching, so the returned name is lowercase too; for
     * name="file" the segment has 11 characters and substring(6, 10) yields "file". A
     * filename="..." segment never matches because it does not start with name=".
     */
    private String extractName(String cd) {
      if (cd == null) return "file";
      // e.g. Content-Disposition: form-data; name="file"; filename="anything.bin"
      // parse out name="..."
      String[] segs = cd.split(";");
      for (String seg : segs) {
        seg = seg.trim().toLowerCase(Locale.ROOT);
        if (seg.startsWith("name=\"")) {
          // e.g. name="file"
          return seg.substring(6, seg.length() - 1);
        }
      }
      return "file";
    }

    /**
     * Unlike extractName, this keeps the value's case; for filename="Report.BIN", start is 10 and
     * end is the last quote, giving Report.BIN. For filename="" start and end are both 10, so the
     * check below fails and null is returned.
     */
    private String extractFilename(String cd) {
      if (cd == null) return null;
      // parse out filename="..." keeping the original case of the value
      for (String part : cd.split(";")) {
        part = part.trim();
        if (part.toLowerCase(Locale.ROOT).startsWith("filename=\"")) {
          // e.g. filename="foo.bin"
          // skip the prefix => then strip the closing quote
          int start = part.indexOf("filename=\"") + 10; // length of prefix
          int end = part.lastIndexOf("\"");
          if (end > start) {
            return part.substring(start, end);
          }
        }
      }
      return null;
    }
  }

  /**
   * Wrapper that logs upload progress at most every UPDATE_INTERVAL_MS. If the total length is
   * not known, only the uploaded byte count is logged.
   */
  private static class ProgressTrackingRequestBody extends RequestBody {
    /**
     * Minimum gap between two progress lines in milliseconds; the final completion line is not
     * throttled.
     */
    private static final int UPDATE_INTERVAL_MS = 500;
    private final RequestBody wrapped;
    /**
     * Starting at 0 makes the first chunk always log, since the current time minus 0 exceeds the
     * interval.
     */
    private long lastUpdate = 0;
    /**
     * Never reset, so if writeTo runs again on the same instance the count continues from the
     * previous total.
     */
    private long bytesUploaded = 0;

    ProgressTrackingRequestBody(RequestBody wrapped) {
      this.wrapped = wrapped;
    }

    @Override
    public MediaType contentType() {
      return wrapped.contentType();
    }

    @Override
    public long contentLength() throws IOException {
      // Delegated so the length announced for the part matches the bytes the wrapped body writes.
      return wrapped.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      // Buffer the wrapped body into memory, then copy it to the sink in chunks while counting.
      Source source = null;
      try {
        // toInputStream first writes the entire wrapped body into an in-memory Buffer, so the
        // counted progress measures the copy from that buffer into the sink.
        source = Okio.source(toInputStream());
        long totalBytes =
            contentLength(); // might be -1 if unknown
        // Any negative length is normalized to -1, which the logging methods treat as an unknown
        // total.
        if (totalBytes < 0) totalBytes = -1;

        long readCount;
        Buffer buffer = new Buffer();

        // Each read moves up to 8192 bytes into the buffer and the write drains exactly that many,
        // so the buffer is empty again at the start of every loop pass.
        while ((readCount = source.read(buffer, 8192)) != -1) {
          sink.write(buffer, readCount);
          bytesUploaded += readCount;

          // Check periodic
          maybeLogProgress(bytesUploaded, totalBytes);
        }
        // final log
        finalLogProgress(bytesUploaded, totalBytes);
      } finally {
        if (source != null) source.close();
      }
    }

    private InputStream toInputStream() throws IOException {
      Buffer b = new Buffer();
      wrapped.writeTo(b);
      return b.inputStream();
    }

    /**
     * Logs only when at least UPDATE_INTERVAL_MS have passed since the last line; with a known
     * total the percentage uses long arithmetic, so 3000000 of 12000000 bytes gives 300000000 /
     * 12000000 = 25.
     */
    private void maybeLogProgress(long uploaded, long total) {
      long now = System.currentTimeMillis();
      if (now - lastUpdate < UPDATE_INTERVAL_MS) return;

      lastUpdate = now;
      // A total of 0 (an empty body) also takes the unknown-total branch, which avoids dividing by
      // zero.
      if (total > 0) {
        int percent = (int) ((uploaded * 100L) / total);
        userLogger.info("\rUploading... " + percent + "% (" + uploaded + "/" + total + " bytes)");

      } else {
        userLogger.info("\rUploading... " + uploaded + " bytes (unknown total)");

      }
    }

    private void finalLogProgress(long uploaded, long total) {
      // Reports 100% whenever the total is known, based on the total alone rather than on
      // comparing the uploaded count with it.
      if (total > 0) {
        userLogger.info("\rUpload complete. 100% (" + uploaded + "/" + total + " bytes)\n");

      } else {
        userLogger.info("\rUpload complete. " + uploaded + " bytes sent (unknown total)\n");

      }
    }
  }
}
