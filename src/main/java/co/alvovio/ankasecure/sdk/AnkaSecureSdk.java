package co.alvovio.ankasecure.sdk;

import co.alvovio.ankasecure.openapi.client.AnkaSecureOpenApiClient;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.ExportedKeySpec;
import co.alvovio.ankasecure.sdk.model.GenerateKeySpec;
import co.alvovio.ankasecure.sdk.model.ImportKeySpec;
import co.alvovio.ankasecure.sdk.model.LicenseInfo;
import co.alvovio.ankasecure.sdk.model.Pkcs12ImportSpec;
import co.alvovio.secure.client.invoker.ApiException;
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

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AnkaSecureSdk class provides a high-level interface for various
 * cryptographic operations using the AnkaSecure Open API. It handles
 * authentication, key management, encryption/decryption, signing/verification
 * and license queries.
 * 
 * <p>This class serves as the main entry point for interacting with the AnkaSecure
 * cryptographic services through a simplified API.</p>
 */
public class AnkaSecureSdk {

	/**
	 * Used only in the initialization log line.
	 */
	private static final String SDK_VERSION = "1.2.0";

	private static final Logger userLogger = LoggerFactory.getLogger("co.alvovio.cli.user");
	private static final Logger devLogger = LoggerFactory.getLogger("co.alvovio.cli.dev");

	/**
	 * Loaded per instance before the constructor body runs, so openApiClient always receives a
	 * loaded bundle. If the "messages" bundle is missing, construction fails with
	 * MissingResourceException.
	 */
	private final ResourceBundle messages = ResourceBundle.getBundle("messages");
	// API client wrapper used for all server calls
	private final AnkaSecureOpenApiClient openApiClient;

	public AnkaSecureSdk(Properties cliProperties) {


		this.openApiClient = new AnkaSecureOpenApiClient(messages, cliProperties);

		// Log message only at devLogger level
		devLogger.info(MessageFormat.format("AnkaSecureSdk v{0} => Initialized", SDK_VERSION));
	}

	//
	// ---------------------------
	// AUTHENTICATION
	// ---------------------------
	//
	public void authenticateApplication(String clientId, String clientSecret) {
		// Only the clientId is logged, never the secret. The clientId is also the context reported
		// if authentication fails.
		devLogger.debug("authenticateApplication() => clientId={}", clientId);
		try {
			openApiClient.authenticateApplication(clientId, clientSecret);
			devLogger.info(MessageFormat.format(messages.getString("sdkApplicationAuthenticated"), clientId));
		} catch (ApiException e) {
			handleApiException("authFailed", e, clientId);
		}
	}

	public void authenticateUser(String username, String password) {
		// Only the username is logged, never the password.
		devLogger.debug("authenticateUser() => username={}", username);
		try {
			openApiClient.authenticateUser(username, password);
			devLogger.info(MessageFormat.format(messages.getString("sdkUserAuthenticated"), username));
		} catch (ApiException e) {
			handleApiException("authFailed", e, username);
		}
	}

	//
	// ---------------------------
	// KEY MANAGEMENT
	// ---------------------------
	//
	public void generateKey(GenerateKeySpec spec) throws AnkaSecureSdkException {
		// spec must be non-null, since it is dereferenced for logging first. kid, kty and alg are
		// always copied. Every other field is set on the request only when the spec has a value,
		// and is otherwise left untouched.
		devLogger.debug("generateKey(GenerateKeySpec) => kid={}, kty={}, alg={}, maxUsageLimit={}, softUsageLimit={}",
			spec.getKid(), spec.getKty(), spec.getAlg(), spec.getMaxUsageLimit(), spec.getSoftUsageLimit()
		);

		try {
			KeyGenerationRequest creationRequest = new KeyGenerationRequest();

			creationRequest.setKid(spec.getKid());
			creationRequest.setKty(spec.getKty());
			creationRequest.setAlg(spec.getAlg());

			if (spec.getKeyOps() != null) {
				creationRequest.setKeyOps(spec.getKeyOps());
			}
			if (spec.getExportable() != null) {
				creationRequest.setExportable(spec.getExportable());
			}

			if (spec.getExpiresAt() != null) {
				// Sent as ISO-8601 text with a numeric offset. A time in a region zone such as
				// Europe/Paris is sent ending in "+02:00" or "+01:00", and the region ID itself is
				// dropped.
				String isoExpires = spec.getExpiresAt().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				creationRequest.setExpiresAt(isoExpires);
			}
			if (spec.getSoftLimitExpiration() != null) {
				String isoSoftExpires = spec.getSoftLimitExpiration().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
				creationRequest.setSoftLimitExpiration(isoSoftExpires);
			}

			if (spec.getMaxUsageLimit() != null) {
				creationRequest.setMaxUsageLimit(spec.getMaxUsageLimit());
			}
			if (spec.getSoftUsageLimit() != null) {
				creationRequest.setSoftUsageLimit(spec.getSoftUsageLimit());
			}

			openApiClient.generateKey(creationRequest);
			devLogger.info(MessageFormat.format(messages.getString("sdkKeyCreated"), spec.getKid(), spec.getAlg()));
		} catch (ApiException e) {
			handleApiException("generateKeyError", e, spec.getKid());
		}
	}

	

	public void importKey(ImportKeySpec keyData) {
		devLogger.debug("importKey() => kid={}, kty={}, alg={}",
			keyData.getKid(), keyData.getKty(), keyData.getAlg()
		);

		try {
			KeyImportRequest importRequest = new KeyImportRequest();
			importRequest.setKid(keyData.getKid());
			importRequest.setKty(keyData.getKty());
			importRequest.setAlg(keyData.getAlg());
			// Unlike generateKey, the key material and keyOps are copied as they are, even when
			// null. Only the remaining optional fields are guarded.
			importRequest.setPublicKey(keyData.getPublicKey());
			importRequest.setPrivateKey(keyData.getPrivateKey());
			importRequest.setKeyOps(keyData.getKeyOps());
			if (keyData.getExportable() != null) {
				importRequest.setExportable(keyData.getExportable());
			}
			if (keyData.getExpiresAt() != null) {
				importRequest.setExpiresAt(keyData.getExpiresAt()
					.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
			}
			if (keyData.getSoftLimitExpiration() != null) {
				importRequest.setSoftLimitExpiration(keyData.getSoftLimitExpiration()
					.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
			}

			if (keyData.getMaxUsageLimit() != null) {
				importRequest.setMaxUsageLimit(keyData.getMaxUsageLimit());
			}
			if (keyData.getSoftUsageLimit() != null) {
				importRequest.setSoftUsageLimit(keyData.getSoftUsageLimit());
			}

			openApiClient.importKey(importRequest);

			devLogger.info(MessageFormat.format(messages.getString("sdkKeyImported"),
				keyData.getKid(), keyData.getAlg()));

		} catch (ApiException e) {
			handleApiException("importKeyError", e, keyData.getKid());
		}
	}
	
	
	
	public void importPrivateKeyPkcs12(Pkcs12ImportSpec p12spec) {
		
		// Only the kid is logged. The PKCS#12 content and password go into the request and never
		// into the log.
		devLogger.debug("importPrivateKeyPkcs12() => kid='{}'", p12spec.getKid());
		
		try {
			ImportPkcs12Metadata meta = new ImportPkcs12Metadata();
			meta.setKid(p12spec.getKid());
			meta.setP12FileBase64(p12spec.getP12FileBase64());
			// The password is optional; when it is null it is left unset on the metadata.
			if (p12spec.getP12Password() != null) {
				meta.setP12Password(p12spec.getP12Password());
			}

			openApiClient.importPrivateKeyPkcs12(meta);
			
			devLogger.info(
				MessageFormat.format(
					messages.getString("sdkPrivateKeyPkcs12Imported"),
					p12spec.getKid()
				)
			);
		} catch (ApiException e) {
			handleApiException("importPrivateKeyError", e, p12spec.getKid());
		}
	}

	

	public String listKeys() {
		devLogger.debug("listKeys() => listing keys");
		try {
			ListKeysResponse resp = openApiClient.listKeys();

			// Build a string
			StringBuilder sb = new StringBuilder();
			// For two keys the output is "Total Keys: 2", followed by "- Kid: <kid>" and "  Type:
			// <kty>, Algorithm: <alg>" for each key. The total is the server's count, not the list
			// size. A null list prints only the total line.
			sb.append("Total Keys: ").append(resp.getTotalCount()).append("\n");

			if (resp.getKeys() != null) {
				for (ExportKey200Response k : resp.getKeys()) {
					sb.append("- Kid: ").append(k.getKid()).append("\n")
					.append("  Type: ").append(k.getKty()).append(", Algorithm: ").append(k.getAlg()).append("\n");
				}
			}
			return sb.toString();
		} catch (ApiException e) {
			handleApiException("listKeysError", e, null);
			return "";
		}
	}
	
	
	
	
	public void exportKey(String kid, String outputFile) {
		devLogger.debug("exportKey() => kid='{}', outputFile='{}'", kid, outputFile);

		// 1) Validate output directory
		Path outPath = Path.of(outputFile);
		try {
			// Checked before the server call, so a missing directory fails without sending an
			// export request. A bare file name has no parent. It is written relative to the
			// working directory, with no check.
			if (outPath.getParent() != null && !Files.exists(outPath.getParent())) {
				throw new AnkaSecureSdkException(
					"Output directory does not exist: " + outPath.getParent(),
					-1,
					"",
					null
				);
			}
		} catch (SecurityException se) {
			// Files.exists can throw SecurityException when a security manager denies access. It
			// is rewrapped so callers only ever see AnkaSecureSdkException, with status -1.
			throw new AnkaSecureSdkException(
				"Insufficient privileges to check output directory for: " + outputFile,
				-1,
				"",
				se
			);
		}

		// 2) Call exportKey (returns ExportKey200Response)
		try {
			// The JSON is built fully in memory before anything is written, so a serialization
			// failure leaves no output file. That failure is a RuntimeException from toJsonString,
			// which the catch below does not handle, so it reaches the caller unwrapped.
			// Files.writeString then creates or truncates the target and writes UTF-8.
			ExportKey200Response keyData = openApiClient.exportKey(kid);

			// 3) Convert this to JSON (Jackson)
			String json = toJsonString(keyData);

			// 4) Write to file
			Files.writeString(outPath, json);
			devLogger.info(
				MessageFormat.format(messages.getString("sdkExportKeyCompletedFullJson"), kid, outputFile)
			);

		} catch (ApiException | IOException e) {
			// Only ApiException carries a status and body. A failed file write gets -1 and "".
			int status = (e instanceof ApiException) ? ((ApiException) e).getCode() : -1;
			String body = (e instanceof ApiException apiE && apiE.getResponseBody() != null) 
							? apiE.getResponseBody() 
							: "";
			String msg = MessageFormat.format(messages.getString("exportPublicKeyError"), e.getMessage());
			devLogger.error("Failed exportKey => kid={}, Body={}", kid, body, e);
			throw new AnkaSecureSdkException(msg, status, body, e);
		}
	}

	
		
	
	/**
	 * Exports the public key data (in its entirety) and returns it in memory
	 * as an ExportedKeySpec object, rather than writing to a file.
	 *
	 * @param kid The ID of the key to export
	 * @return A {@link ExportedKeySpec} containing all exported data (public key, metadata, usage stats)
	 * @throws AnkaSecureSdkException If the key cannot be found, export fails, or API errors occur
	 */
	public ExportedKeySpec exportKey(String kid) {
		devLogger.debug("exportKey() => kid='{}' (returning ExportedKeySpec)", kid);

		try {
			ExportKey200Response keyData = openApiClient.exportKey(kid);

			ExportedKeySpec exported = new ExportedKeySpec();
			exported.setModelVersion(keyData.getModelVersion());
			exported.setKid(keyData.getKid());
			exported.setUuid(keyData.getUuid());
			exported.setKty(keyData.getKty());

			exported.setAlg(keyData.getAlg());
			exported.setPublicKey(keyData.getPublicKey());
			exported.setKeyOps(keyData.getKeyOps());
			exported.setExportable(keyData.getExportable());

			// -- handle ISO datetime to ZonedDateTime conversions
			if (keyData.getCreatedAt() != null && !keyData.getCreatedAt().isBlank()) {
				// Null or blank date strings are skipped because ZonedDateTime.parse throws on
				// them. A non-blank value must carry an offset or zone, such as a trailing "Z" or
				// "+02:00". A malformed one throws DateTimeParseException, which the
				// RuntimeException handler below wraps with status -1.
				exported.setCreatedAt(ZonedDateTime.parse(keyData.getCreatedAt()));
			}
			if (keyData.getExpiresAt() != null && !keyData.getExpiresAt().isBlank()) {
				exported.setExpiresAt(ZonedDateTime.parse(keyData.getExpiresAt()));
			}
			if (keyData.getSoftLimitExpiration() != null && !keyData.getSoftLimitExpiration().isBlank()) {
				exported.setSoftLimitExpiration(ZonedDateTime.parse(keyData.getSoftLimitExpiration()));
			}

			// usage stats, if any
			exported.setUsageCount(keyData.getUsageCount());
			if (keyData.getLastUsedAt() != null && !keyData.getLastUsedAt().isBlank()) {
				exported.setLastUsedAt(ZonedDateTime.parse(keyData.getLastUsedAt()));
			}
			exported.setSoftUsageLimit(keyData.getSoftUsageLimit());
			exported.setMaxUsageLimit(keyData.getMaxUsageLimit());

			// status / chain info
			exported.setStatus(keyData.getStatus());
			exported.setNextKid(keyData.getNextKid());
			exported.setPreviousKid(keyData.getPreviousKid());
			exported.setHash(keyData.getHash());

			devLogger.info(MessageFormat.format(messages.getString("sdkExportKeyCompletedReturning"), kid));
			return exported;

		} catch (ApiException e) {
			int status = e.getCode();
			String body = (e.getResponseBody() != null) ? e.getResponseBody() : "";
			String msg = MessageFormat.format(messages.getString("exportPublicKeyError"), e.getMessage());
			devLogger.error("Failed exportKey => kid={}, Body={}", kid, body, e);
			throw new AnkaSecureSdkException(msg, status, body, e);

		} catch (RuntimeException re) {
			// Wraps any unchecked failure from the mapping, chiefly date parsing, so this method
			// only throws AnkaSecureSdkException. The exception thrown from the ApiException
			// branch above is not caught here, because sibling catch blocks do not catch each
			// other's throws.
			devLogger.error("Runtime error in exportKey => kid='{}', msg='{}'", kid, re.getMessage(), re);
			throw new AnkaSecureSdkException("Runtime error in exportKey: " + re.getMessage(), -1, "", re);
		}
	}




	public void removeKey(String kid) {
		devLogger.debug("removeKey() => kid='{}'", kid);
		try {
			openApiClient.removeKey(kid);
			devLogger.info(MessageFormat.format(messages.getString("sdkKeyRemoved"), kid));
		} catch (ApiException e) {
			handleApiException("removeKeyError", e, kid);
		}
	}

	public void revokeKey(String kid) {
		devLogger.debug("revokeKey() => kid='{}'", kid);
		try {
			openApiClient.revokeKey(kid);
			devLogger.info(MessageFormat.format(messages.getString("sdkKeyRevoked"), kid));
		} catch (ApiException e) {
			handleApiException("revokeKeyError", e, kid);
		}
	}

	public List<AlgorithmInfo> getSupportedAlgorithms() {
		devLogger.debug("getSupportedAlgorithms()");
		try {
			List<SupportedAlgorithm> openApiList = openApiClient.getSupportedAlgorithms();

			// Convert each openapi "SupportedAlgorithm" into SDK "AlgorithmInfo"
			List<AlgorithmInfo> result = new ArrayList<>();
			// A null list from the server gives an empty list, not null. Only kty and alg are
			// carried over.
			if (openApiList != null) {
				for (SupportedAlgorithm sa : openApiList) {
					AlgorithmInfo ai = new AlgorithmInfo();
					ai.setKty(sa.getKty());
					ai.setAlg(sa.getAlg());
					result.add(ai);
				}
			}
			return result;
		} catch (ApiException e) {
			handleApiException("getSupportedAlgorithmsError", e, null);
			return null;
		}
	}

	//
	// ---------------------------
	// LICENSE
	// ---------------------------
	//
	public String getLicenseInfo(String clientId) {
		devLogger.debug("getLicenseInfo() => clientId='{}'", clientId);
		try {
			LicenseInfoResponse info = openApiClient.getLicenseInfo(clientId);

			// Convert the openapi-lib model (LicenseInfoResponse) into our SDK's own LicenseInfo
			LicenseInfo domain = new LicenseInfo();
			// from "details"
			if (info.getDetails() != null) {
				domain.setContractType(info.getDetails().getContractType());
				domain.setExpiryDate(info.getDetails().getExpiryDate());
				domain.setClientId(info.getDetails().getClientId());
			}
			// from "status"
			if (info.getStatus() != null) {
				domain.setTotalOperationsUsed(info.getStatus().getTotalOperationsUsed());
			}

			// Build a user-friendly string to show
			StringBuilder sb = new StringBuilder();
			// The header uses the clientId argument. The "Client ID" line below shows the value
			// the server returned.
			sb.append("License Info for ").append(clientId).append(":\n");
			// The "(No license details)" line depends only on contractType. It can appear even
			// when the expiry date or client ID is printed below it.
			if (domain.getContractType() != null) {
				sb.append("  Plan Type     : ").append(domain.getContractType()).append("\n");
			} else {
				sb.append("  (No license details)\n");
			}
			if (domain.getExpiryDate() != null) {
				sb.append("  Expiry Date   : ").append(domain.getExpiryDate()).append("\n");
			}
			if (domain.getClientId() != null) {
				sb.append("  Client ID     : ").append(domain.getClientId()).append("\n");
			}
			if (domain.getTotalOperationsUsed() != null) {
				sb.append("  Used Ops      : ").append(domain.getTotalOperationsUsed()).append("\n");
			} else {
				sb.append("  (No license usage status)\n");
			}
			return sb.toString();

		} catch (ApiException e) {
			handleApiException("getLicenseInfoError", e, clientId);
			return "";
		}
	}

	//
	// ---------------------------
	// CRYPTO (FILE-BASED)
	// ---------------------------
	//

	/**
	 * Encrypts the specified file using the given key ID and saves the result to an output file.
	 *
	 * @param kid The key ID to use for encryption
	 * @param inputFile Path to the input file to encrypt
	 * @param outputFile Path where the encrypted output will be saved
	 * @throws AnkaSecureSdkException If encryption fails or file operations encounter errors
	 */
	public void encryptFile(
		String kid,
		String inputFile,
		String outputFile
	) {
		devLogger.debug("encryptFile() => kid='{}', input='{}', output='{}'", kid, inputFile, outputFile);
		// Local input check
		Path inPath = Path.of(inputFile);
		// exists plus isRegularFile rejects missing paths and directories before any server call.
		// The file can still change before it is read, and that then surfaces as an IOException
		// through processCryptoException.
		if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
		    // File exists => proceed
		} else {
		    throw new AnkaSecureSdkException(
		        "Input file not found or not a regular file: " + inputFile, -1, "", null
		    );
		}
		
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    
		try {
			   // 1) Read file bytes
		    byte[] plain = Files.readAllBytes(inPath);
		    // The whole file is held in memory twice, once as bytes and once as Base64 text about
		    // 4/3 the size. Three bytes become 4 characters, so a 1,000,000-byte file becomes a
		    // 1,333,336-character string. The ...Stream methods pass the path to the client
		    // instead.
		    String dataB64 = Base64.getEncoder().encodeToString(plain);

		    // 2) Create EncryptRequest
		    EncryptRequest req = new EncryptRequest();
		    req.setKid(kid);
		    req.setData(dataB64);

		    // 3) Invoke the API
		    EncryptResponse resp = openApiClient.encrypt(req);

		    // This is thrown inside the try, but it is neither an ApiException nor an IOException.
		    // It therefore bypasses processCryptoException and reaches the caller with status -1
		    // and this message. The same holds for the other null-response checks in the
		    // file-based methods.
		    if (resp.getEncryptedData() == null) {
		        throw new AnkaSecureSdkException(
		            "Server returned null encrypted data", -1, "", null
		        );
		    }

		    // The decoder throws IllegalArgumentException on malformed Base64 from the server, and
		    // it is not caught here. Files.write creates the output or truncates an existing file.
		    // A missing output directory is only detected at this point, after the server has
		    // already done the work.
		    byte[] cipher = Base64.getDecoder().decode(resp.getEncryptedData());
		    Path outPath = Path.of(outputFile);
		    Files.write(outPath, cipher);

		    devLogger.info(
		        MessageFormat.format(
		            messages.getString("sdkEncryptFileSuccess"),
		            kid
		        )
		    );
		} catch (ApiException | IOException e) {
		    processCryptoException(e, "encryptFileError", kid, inputFile, outputFile);
		}
	}

	/**
	 * Decrypts the specified file using the given key ID and saves the result to an output file.
	 *
	 * @param kid The key ID to use for decryption
	 * @param inputFile Path to the input file containing encrypted data
	 * @param outputFile Path where the decrypted output will be saved
	 * @throws AnkaSecureSdkException If decryption fails or file operations encounter errors
	 */
	public void decryptFile(
		String kid,
		String inputFile,
		String outputFile
	) {
		devLogger.debug("decryptFile() => kid='{}', input='{}', output='{}'", kid, inputFile, outputFile);
		// Local input check
		Path inPath = Path.of(inputFile);
		if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
		    // File exists => proceed
		} else {
		    throw new AnkaSecureSdkException(
		        "Input file not found or not a regular file: " + inputFile, -1, "", null
		    );
		}
		
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
		try {
			 // 1) Read encrypted bytes
		    byte[] cipherData = Files.readAllBytes(inPath);
		    String cipherB64 = Base64.getEncoder().encodeToString(cipherData);

		    // 2) Create DecryptRequest
		    DecryptRequest req = new DecryptRequest();
		    req.setKid(kid);
		    req.setEncryptedData(cipherB64);

		    // 3) Invoke the API
		    DecryptResponse resp = openApiClient.decrypt(req);

		    if (resp.getDecryptedData() == null) {
		        throw new AnkaSecureSdkException(
		            "Server returned null decrypted data", -1, "", null
		        );
		    }

		    byte[] plain = Base64.getDecoder().decode(resp.getDecryptedData());
		    Path outPath = Path.of(outputFile);
		    Files.write(outPath, plain);

		    devLogger.info(
		        MessageFormat.format(
		            messages.getString("sdkDecryptFileSuccess"),
		            kid
		        )
		    );
		} catch (ApiException | IOException e) {
		    processCryptoException(e, "decryptFileError", kid, inputFile, outputFile);
		}
	}

	/**
	 * Signs the specified file using the given key ID and saves the result to an output file.
	 *
	 * @param kid The key ID to use for signing
	 * @param inputFile Path to the input file to sign
	 * @param signatureFile Path to save the resulting digital signature file
	 * @throws AnkaSecureSdkException If signing fails or file operations encounter errors
	 */
	public void signFile(
		String kid,
		String inputFile,
		String signatureFile
	) {
		devLogger.debug("signFile() => kid='{}', input='{}', signature='{}'", kid, inputFile, signatureFile);
		// Local input check
		Path inPath = Path.of(inputFile);
		if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
		    // File exists => proceed
		} else {
		    throw new AnkaSecureSdkException(
		        "Input file not found or not a regular file: " + inputFile, -1, "", null
		    );
		}
		
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
		try {

		    // 1) Read input data bytes
		    byte[] data = Files.readAllBytes(inPath);
		    String dataB64 = Base64.getEncoder().encodeToString(data);

		    // 2) Create SignRequest
		    SignRequest req = new SignRequest();
		    req.setKid(kid);
		    req.setData(dataB64);

		    // 3) Invoke the API
		    SignResponse sr = openApiClient.signData(req);

		    if (sr.getSignature() == null) {
		        throw new AnkaSecureSdkException("Server returned null signature", -1, "", null);
		    }

		    // The signature file holds the raw decoded bytes, not Base64. verifySignature and
		    // resignFile read it back and re-encode it, so all three must keep the same on-disk
		    // form.
		    byte[] sigBytes = Base64.getDecoder().decode(sr.getSignature());
		    Path sigPath = Path.of(signatureFile);
		    Files.write(sigPath, sigBytes);

		    devLogger.info(
		        MessageFormat.format(
		            messages.getString("sdkSignFileSuccess"),
		            kid
		        )
		    );
		} catch (ApiException | IOException e) {
		    processCryptoException(e, "signFileError", kid, inputFile, signatureFile);
		}
	}

	
	/**
	 * Verifies a digital signature for the specified file using the given key ID.
	 *
	 * @param kid The key ID to use for verification
	 * @param inputFile Path to the input file containing the original data
	 * @param signatureFile Path to the file containing the digital signature
	 * @return true if the signature is valid for the given file and key, false otherwise
	 * @throws AnkaSecureSdkException If verification fails or file operations encounter errors
	 */
	public boolean verifySignature(
		String kid,
		String inputFile,
		String signatureFile
	) {
		devLogger.debug("verifySignature() => kid='{}', input='{}', sig='{}'",
			kid, inputFile, signatureFile
		);
		// Local input check
		Path inPath = Path.of(inputFile);
		if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
		    // File exists => proceed
		} else {
		    throw new AnkaSecureSdkException(
		        "Input file not found or not a regular file: " + inputFile, -1, "", null
		    );
		}
		
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    // Also check the signature file
	    Path sigPath = Path.of(signatureFile);
	    // Both files are checked before either is read, so no request is sent when the signature
	    // file is missing.
	    if (!Files.exists(sigPath) || !Files.isRegularFile(sigPath)) {
	        throw new AnkaSecureSdkException(
	            "Signature file not found or not a regular file: " + signatureFile, -1, "", null
	        );
	    }
	    if (!Files.isReadable(sigPath)) {
	        throw new AnkaSecureSdkException(
	            "Signature file is not readable: " + signatureFile, -1, "", null
	        );
	    }
	    
		try {
			

		    // 1) Read input data
		    byte[] data = Files.readAllBytes(inPath);

		    // 2) Read signature
		    byte[] sigData = Files.readAllBytes(sigPath);

		    // 3) Wrap in VerifySignatureRequest
		    VerifySignatureRequest req = new VerifySignatureRequest();
		    req.setKid(kid);
		    req.setData(Base64.getEncoder().encodeToString(data));
		    req.setSignature(Base64.getEncoder().encodeToString(sigData));

		    // 4) Invoke the API
		    VerifySignatureResponse vr = openApiClient.verifyData(req);

		    devLogger.info(
		        MessageFormat.format(
		            messages.getString("sdkVerifySignatureValid"),
		            Boolean.toString(vr.getValid())
		        )
		    );
		    // An invalid signature returns false. A request or file error throws instead of
		    // returning false.
		    return vr.getValid();
		} catch (ApiException | IOException e) {
		    processCryptoException(e, "verifySignatureError", kid, inputFile, signatureFile);
		    return false;
		}
	}

	/**
	 * Re-encrypts data from an old key to a new key for the specified file.
	 *
	 * @param oldKid The key ID currently used for encryption
	 * @param newKid The key ID to use for new encryption
	 * @param inputFile Path to the input file containing data encrypted with the old key
	 * @param outputFile Path where the re-encrypted data will be saved
	 * @throws AnkaSecureSdkException If re-encryption fails or file operations encounter errors
	 */
	public void reencryptFile(
		String oldKid,
		String newKid,
		String inputFile,
		String outputFile
	) {
		devLogger.debug("reencryptFile() => oldKid='{}', newKid='{}', in='{}', out='{}'",
			oldKid, newKid, inputFile, outputFile
		);
		// Local input check
		Path inPath = Path.of(inputFile);
		if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
		    // File exists => proceed
		} else {
		    throw new AnkaSecureSdkException(
		        "Input file not found or not a regular file: " + inputFile, -1, "", null
		    );
		}
		
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
		try {
			
		    // 1) read old-encrypted
		    byte[] cipherOld = Files.readAllBytes(inPath);
		    String oldB64 = Base64.getEncoder().encodeToString(cipherOld);

		    // 2) request
		    ReencryptRequest req = new ReencryptRequest();
		    req.setOldKid(oldKid);
		    req.setNewKid(newKid);
		    req.setEncryptedData(oldB64);

		    // 3) invoke the API
		    ReencryptResponse rr = openApiClient.reencryptData(req);

		    if (rr.getReencryptedData() == null) {
		        throw new AnkaSecureSdkException(
		            "Null reencryptedData from server", -1, "", null
		        );
		    }

		    byte[] cipherNew = Base64.getDecoder().decode(rr.getReencryptedData());
		    Path outPath = Path.of(outputFile);
		    Files.write(outPath, cipherNew);

		    devLogger.info(
		        MessageFormat.format(
		            messages.getString("sdkReencryptFileSuccess"),
		            oldKid, newKid
		        )
		    );

		} catch (ApiException | IOException e) {
		    // The context is "oldKid->newKid", so both keys show up in the single kid field of the
		    // error log.
		    processCryptoException(e, "reencryptFileError", oldKid + "->" + newKid, inputFile, outputFile);
		}
	}

	/**
	 * Re-signs data from an old key to a new key for the specified file.
	 *
	 * @param oldKid The key ID currently used for signing
	 * @param newKid The key ID to use for new signing
	 * @param inputFile Path to the input file containing the original data
	 * @param oldSignatureFile Path to the file containing the signature generated with the old key
	 * @param newSignatureFile Path where the resulting re-signed data will be saved
	 * @throws AnkaSecureSdkException If re-signing fails or file operations encounter errors
	 */
	public void resignFile(
		String oldKid,
		String newKid,
		String inputFile,
		String oldSignatureFile,
		String newSignatureFile
	) {
		devLogger.debug("resignFile() => oldKid='{}', newKid='{}', input='{}', oldSig='{}', newSig='{}'",
			oldKid, newKid, inputFile, oldSignatureFile, newSignatureFile
		);
		
		// Local input check
		Path inPath = Path.of(inputFile);
		if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
		    // File exists => proceed
		} else {
		    throw new AnkaSecureSdkException(
		        "Input file not found or not a regular file: " + inputFile, -1, "", null
		    );
		}
		
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    // Also check the signature file
	    Path oldSigPath = Path.of(oldSignatureFile);
	    if (!Files.exists(oldSigPath) || !Files.isRegularFile(oldSigPath)) {
	        throw new AnkaSecureSdkException(
	            "Old signature file not found or not a regular file: " + oldSignatureFile, -1, "", null
	        );
	    }
	    
	    if (!Files.isReadable(oldSigPath)) {
	        throw new AnkaSecureSdkException(
	            "Old signature file is not readable: " + oldSignatureFile, -1, "", null
	        );
	    }
	    
		try {

		    // 1) read the actual data
		    byte[] data = Files.readAllBytes(inPath);

		    // 2) read the old signature
		    byte[] oldSigData = Files.readAllBytes(oldSigPath);

		    ResignRequest req = new ResignRequest();
		    req.setOldKid(oldKid);
		    req.setNewKid(newKid);
		    req.setData(Base64.getEncoder().encodeToString(data));
		    req.setOldSignature(Base64.getEncoder().encodeToString(oldSigData));

		    // 3) invoke the API
		    ResignResponse r = openApiClient.resignData(req);

		    if (r.getNewSignature() == null) {
		        throw new AnkaSecureSdkException("Null newSignature from server", -1, "", null);
		    }

		    // 4) store new signature in newSignatureFile
		    byte[] newSig = Base64.getDecoder().decode(r.getNewSignature());
		    Path newSigPath = Path.of(newSignatureFile);
		    Files.write(newSigPath, newSig);

		    devLogger.info(
		        MessageFormat.format(
		            messages.getString("sdkResignFileSuccess"),
		            oldKid, newKid
		        )
		    );

		} catch (ApiException | IOException e) {
		    // The error log names the new signature file as the output. The old signature path is
		    // not included.
		    processCryptoException(e, "failedReSignData", oldKid + "->" + newKid, inputFile, newSignatureFile);
		}
	}
	
	
	//
	// ---------------------------
	// CRYPTO (STREAM-BASED)
	// ---------------------------
	//
	
	/**
	 * Encrypts a file using streaming API with the specified key.
	 * This method is suitable for encrypting large files.
	 *
	 * @param kid The key ID to use for encryption
	 * @param inputFile Path to the input file to encrypt
	 * @param outputFile Path where the encrypted output will be saved
	 * @throws AnkaSecureSdkException If encryption fails or file operations encounter errors
	 */
	public void encryptFileStream(
	    String kid,
	    String inputFile,
	    String outputFile
	) {
	    devLogger.debug("encryptFileStream() => kid='{}', in='{}', out='{}'", 
	    		kid, 
	    		inputFile, 
	    		outputFile
	    );
	    
	    // Local input check
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // file exists => ok
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    // Only the kid goes into the metadata. The client reads inputFile and writes outputFile
	    // itself, so this method never loads the file contents. The output directory is not
	    // checked beforehand.
	    EncryptStreamRequest meta = new EncryptStreamRequest();
	    meta.setKid(kid);
	    
	    try {
	        openApiClient.encryptFileStream(
	        	meta, 
	        	inputFile, 
	        	outputFile
	        );
	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkEncryptFileStreamSuccess"),
	                kid
	            )
	        );
	    } catch (ApiException | IOException e) {
	        processCryptoException(e, "errorEncryptFileStream", kid,  inputFile, outputFile);
	    }
	}
	
	/**
	 * Decrypts a file using streaming API with the specified key.
	 * This method is suitable for decrypting large files.
	 *
	 * @param kid The key ID to use for decryption
	 * @param inputFile Path to the input file containing encrypted data
	 * @param outputFile Path where the decrypted output will be saved
	 * @throws AnkaSecureSdkException If decryption fails or file operations encounter errors
	 */
	public void decryptFileStream(
	    String kid,
	    String inputFile,
	    String outputFile
	) {
	    devLogger.debug("decryptFileStream() => kid='{}', in='{}', out='{}'", kid, inputFile, outputFile);
	    
	    // Local input check
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // file exists => ok
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    DecryptStreamRequest meta = new DecryptStreamRequest();
	    meta.setKid(kid);
	    
	    try {
	        openApiClient.decryptFileStream(
	            meta, 
	            inputFile, 
	            outputFile
	        );
	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkDecryptFileStreamSuccess"),
	                kid
	            )
	        );
	    } catch (ApiException | IOException e) {
	        processCryptoException(e, "errorDecryptFileStream", kid, inputFile, outputFile);
	    }
	}
	
	/**
	 * Signs a file using streaming API with the specified key.
	 * This method is suitable for signing large files.
	 *
	 * @param kid The key ID to use for signing
	 * @param inputFile Path to the input file to sign
	 * @param signatureFile Path to save the resulting digital signature file
	 * @throws AnkaSecureSdkException If signing fails or file operations encounter errors
	 */
	public void signFileStream(
	    String kid,
	    String inputFile,
	    String signatureFile
	) {
	    devLogger.debug("signFileStream() => kid='{}', in='{}', sig='{}'", kid, inputFile, signatureFile);
	    
	    // Local input check
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // file exists => ok
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }

	    SignStreamRequest meta = new SignStreamRequest();
	    meta.setKid(kid);

	    try {
	        openApiClient.signFileStream(
	        	meta, 
	        	inputFile, 
	        	signatureFile
	        );
	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkSignFileStreamSuccess"),
	                kid
	            )
	        );
	    } catch (ApiException | IOException e) {
	        processCryptoException(e, "errorSignFileStream", kid, 	inputFile, signatureFile);
	    }
	}
	
	/**
	 * Verifies a signature for a file using streaming API with the specified key.
	 * This method is suitable for verifying large files.
	 *
	 * @param kid The key ID to use for verification
	 * @param inputFile Path to the input file containing the original data
	 * @param signatureFile Path to the file containing the digital signature
	 * @return true if the signature is valid for the given file and key, false otherwise
	 * @throws AnkaSecureSdkException If verification fails or file operations encounter errors
	 */
	public boolean verifySignatureStream(
	    String kid,
	    String inputFile,
	    String signatureFile
	) {
	    devLogger.debug("verifySignatureStream() => kid='{}', in='{}', sig='{}'", kid, inputFile, signatureFile);
	    
	    // Local input check
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // input file exists => ok
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    // Check the signature file
	    Path sigPath = Path.of(signatureFile);
	    if (Files.exists(sigPath) && Files.isRegularFile(sigPath)) {
	        // signature file exists => ok
	    } else {
	        throw new AnkaSecureSdkException(
	            "Signature file not found or not a regular file: " + signatureFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(sigPath)) {
	        throw new AnkaSecureSdkException(
	            "Signature file is not readable: " + signatureFile, -1, "", null
	        );
	    }

	    VerifySignatureStreamRequest meta = new VerifySignatureStreamRequest();
	    meta.setKid(kid);

	    try {
	        // 1) Read signature bytes
	        byte[] sigBytes = Files.readAllBytes(sigPath);
	        // Only the signature is read fully into memory and sent Base64-encoded in the
	        // metadata. The data in inputFile is handed to the client by path.
	        String sigB64 = Base64.getEncoder().encodeToString(sigBytes);
	        meta.setSignatureBase64(sigB64);

	        // 2) Stream inputFile to the server for verification
	        boolean result = openApiClient.verifyFileStream(
	            meta, 
	            inputFile
	        );

	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkVerifySignatureStreamResult"),
	                Boolean.toString(result)
	            )
	        );
	        return result;

	    } catch (ApiException | IOException e) {
	        // convert to our standardized AnkaSecureSdkException
	        processCryptoException(e, "errorVerifySignatureStream", kid, inputFile, signatureFile);
	        // unreachable
	        return false;
	    }
	}
	
	/**
	 * Re-signs a file using streaming API, converting from an old key to a new key.
	 * This method is suitable for re-signing large files.
	 *
	 * @param oldKid The original key ID that was used for signing
	 * @param newKid The new key ID to use for signing
	 * @param oldSignaturePath Path to the file containing the original signature
	 * @param inputFile Path to the input file containing the original data
	 * @param newSignatureFile Path where the resulting re-signed data will be saved
	 * @throws AnkaSecureSdkException If re-signing fails or file operations encounter errors
	 */
	public void resignFileStream(
	    String oldKid,
	    String newKid,
	    String oldSignaturePath,
	    String inputFile,
	    String newSignatureFile
	) {
	    // The parameter order differs from resignFile: the old signature path comes before
	    // inputFile here. The old signature file is read whole, while the data is handed over by
	    // path.
	    devLogger.debug(
	        "resignFileStream() => oldKid='{}', newKid='{}', oldSigBase64='{}', in='{}', out='{}'",
	        oldKid, newKid, oldSignaturePath, inputFile, newSignatureFile
	    );
	    
	    // Local input check
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // The input file exists => OK
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }
	    
	    // Also check the old signature file
	    Path oldSigPath = Path.of(oldSignaturePath);
	    if (Files.exists(oldSigPath) && Files.isRegularFile(oldSigPath)) {
	        // The old signature file also exists => OK
	    } else {
	        throw new AnkaSecureSdkException(
	            "Old signature file not found or not a regular file: " + oldSignaturePath,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(oldSigPath)) {
	        throw new AnkaSecureSdkException(
	            "Old signature file is not readable: " + oldSignaturePath, -1, "", null
	        );
	    }

	    try {
	        // Prepare the stream request object
	        ResignStreamRequest meta = new ResignStreamRequest();
	        meta.setOldKid(oldKid);
	        meta.setNewKid(newKid);

	        // 1) Read & Base64-encode the old signature from the oldSignatureFile
	        byte[] signatureBytes = Files.readAllBytes(oldSigPath);
	        String signatureBase64 = Base64.getEncoder().encodeToString(signatureBytes);
	        meta.setOldSignatureBase64(signatureBase64);

	        // 2) Stream the inputFile for re-signing,
	        //    storing the new signature into newSignatureFile.
	        openApiClient.resignFileStream(
	        	meta, 
	        	inputFile, 
	        	newSignatureFile
	        );

	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkResignFileStreamSuccess"),
	                oldKid, 
	                newKid
	            )
	        );
	    } catch (ApiException | IOException e) {
	        processCryptoException(e, "errorResignFileStream", oldKid + "->" + newKid, inputFile, newSignatureFile);
	    }
	}
	
	/**
	 * Re-encrypts a file using streaming API, converting from an old key to a new key.
	 * This method is suitable for re-encrypting large files.
	 *
	 * @param oldKid The original key ID that was used for encryption
	 * @param newKid The new key ID to use for encryption
	 * @param inputFile Path to the input file containing data encrypted with the old key
	 * @param outputFile Path where the re-encrypted data will be saved
	 * @throws AnkaSecureSdkException If re-encryption fails or file operations encounter errors
	 */
	public void reencryptFileStream(
	    String oldKid,
	    String newKid,
	    String inputFile,
	    String outputFile
	) {
	    devLogger.debug("reencryptFileStream() => oldKid='{}', newKid='{}', in='{}', out='{}'",
	                   oldKid, newKid, inputFile, outputFile);

	    // Local input check
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // The input file exists => OK
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }

	    // Prepare the stream request object
	    ReencryptStreamRequest meta = new ReencryptStreamRequest();
	    meta.setOldKid(oldKid);
	    meta.setNewKid(newKid);

	    try {
	        // Streams inputFile for re-encryption and writes the result to outputFile
	        openApiClient.reencryptFileStream(
	        	meta, 
	        	inputFile, 
	        	outputFile
	        );
	        
	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkReencryptFileStreamSuccess"), 
	                oldKid, 
	                newKid
	            )
	        );
	    } catch (ApiException | IOException e) {
	        processCryptoException(e, "errorReencryptFileStream", oldKid + "->" + newKid, inputFile, outputFile);
	    }
	}
	
	//
	// ---------------------------
	// CRYPTO (UTILITY)
	// ---------------------------
	//
	
	/**
	 * Encrypts a file using a utility key without requiring a stored key in the system.
	 * This is useful when the user wants to provide their own key material.
	 *
	 * @param kty The key type
	 * @param alg The algorithm to use
	 * @param publicKeyBase64 The public key in Base64 format to use for encryption
	 * @param inputFile Path to the input file to encrypt
	 * @param outputFile Path where the encrypted output will be saved
	 * @throws AnkaSecureSdkException If encryption fails or file operations encounter errors
	 */
	public void encryptFileUtilityStream(
	    String kty,
	    String alg,
	    String publicKeyBase64,
	    String inputFile,
	    String outputFile
	) {
	    // The public key is not logged. The error context is the alg, because no kid exists here.
	    devLogger.debug("encryptFileUtilityStream() => alg='{}', in='{}', out='{}'", alg, inputFile, outputFile);
	    
	    // Check if inputFile exists, etc.
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // The input file exists => OK
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }

	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }

	    // Prepare the stream request
	    CryptoKeyUtilityApi meta = new CryptoKeyUtilityApi();
	    meta.setKty(kty);
	    meta.setAlg(alg);
	    // The key material comes from the caller rather than from a stored key, so no kid is set.
	    meta.setPublicKey(publicKeyBase64); // public key in Base64

	    try {
	        openApiClient.encryptUtilityStream(
	        	meta, 
	        	inputFile, 
	        	outputFile
	        );
	        
	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkEncryptFileUtilityStreamSuccess"),
	                kty, 
	                alg
	            )
	        );
	    } catch (ApiException | IOException e) {
	        processCryptoException(e, "encryptFileUtilityStreamError", alg, inputFile, outputFile);
	    }
	}

	/**
	 * Verifies a signature for a file using a utility key without requiring a stored key in the system.
	 * This is useful when the user wants to provide their own key material.
	 *
	 * @param kty The key type
	 * @param alg The algorithm to use
	 * @param publicKeyBase64 The public key in Base64 format to use for verification
	 * @param signatureBase64 The signature in Base64 format that needs to be verified
	 * @param inputFile Path to the file containing the original data to verify
	 * @return true if the signature is valid for the given file and public key, false otherwise
	 * @throws AnkaSecureSdkException If verification fails or file operations encounter errors
	 */
	public boolean verifySignatureUtilityStream(
	    String kty,
	    String alg,
	    String publicKeyBase64,
	    String signatureBase64,
	    String inputFile
	) {
	    devLogger.debug("verifySignatureUtilityStream() => kty='{}', alg='{}', input='{}'",
	                    kty, alg, inputFile);
	    
	    // Check if file exists
	    Path inPath = Path.of(inputFile);
	    if (Files.exists(inPath) && Files.isRegularFile(inPath)) {
	        // ok
	    } else {
	        throw new AnkaSecureSdkException(
	            "Input file not found or not a regular file: " + inputFile,
	            -1,
	            "",
	            null
	        );
	    }
	    
	    if (!Files.isReadable(inPath)) {
	        throw new AnkaSecureSdkException(
	            "Input file is not readable: " + inputFile, -1, "", null
	        );
	    }

	    // Prepare the request
	    CryptoSignatureUtilityApi meta = new CryptoSignatureUtilityApi();
	    meta.setKty(kty);
	    meta.setAlg(alg);
	    meta.setPublicKey(publicKeyBase64);
	    // The signature arrives as a Base64 string rather than a file, so only inputFile is
	    // checked locally.
	    meta.setSignatureBase64(signatureBase64);

	    try {
	        boolean valid = openApiClient.verifySignatureUtilityStream(
	            meta, 
	            inputFile
	        );

	        devLogger.info(
	            MessageFormat.format(
	                messages.getString("sdkVerifySignatureUtilityStreamValid"),
	                Boolean.toString(valid)
	            )
	        );
	        return valid;
	    } catch (ApiException | IOException e) {
	        // The output is null in the error log because nothing is written.
	        processCryptoException(e, "verifySignatureUtilityStreamError", alg, inputFile, null);
	        return false;
	    }
	}


	//
	// ---------------------------
	// HELPER METHODS
	// ---------------------------
	//

	private void handleApiException(String msgKey, ApiException e, String context) {
		// Turns a server error into AnkaSecureSdkException with the HTTP status and the raw
		// response body. msgKey must exist in the messages bundle. Otherwise getString throws
		// MissingResourceException, and that exception replaces the API error.
		int status = e.getCode();
		String respBody = (e.getResponseBody() != null) ? e.getResponseBody() : "";
		// The bundle text is a MessageFormat pattern whose {0} is filled with the exception
		// message. A single quote in that pattern acts as an escape and must be doubled to appear.
		String shortMsg = MessageFormat.format(messages.getString(msgKey), e.getMessage());

		devLogger.error("API Error: {} => status={}, context={}, body={}", msgKey, status, context, respBody, e);
		// Always throws, so control never comes back to the caller. The "return" after this call
		// in listKeys, getSupportedAlgorithms and getLicenseInfo is there only because the
		// compiler cannot see that. Public methods throw this exception without declaring it,
		// which compiles only because AnkaSecureSdkException is unchecked.
		throw new AnkaSecureSdkException(shortMsg, status, respBody, e);
	}

	private void processCryptoException(Exception e, String msgKey, String kid, String input, String output) {
		// A status of -1 marks a local IOException that never got an HTTP response. The body is
		// then "" rather than null, so callers can read it without a null check.
		int status = (e instanceof ApiException) ? ((ApiException) e).getCode() : -1;
		String respBody = (e instanceof ApiException apiE && apiE.getResponseBody() != null)
							 ? apiE.getResponseBody()
							 : "";
		String shortMsg = MessageFormat.format(messages.getString(msgKey), e.getMessage());

		devLogger.error("Crypto error => kid='{}', input='{}', output='{}', body={}", kid, input, output, respBody, e);
		// Always throws, like handleApiException. The "return false" after this call in the verify
		// methods is never reached.
		throw new AnkaSecureSdkException(shortMsg, status, respBody, e);
	}
	
	/**
	 * Converts an exported key response into a pretty-printed JSON string.
	 * <p>
	 * Steps:
	 *   1) Create a Jackson ObjectMapper
	 *   2) Enable Java 8 date/time support (jackson-datatype-jsr310)
	 *   3) Enable indentation for "pretty print" and write dates as ISO strings
	 *   4) Convert the key data into a JSON string
	 * </p>
	 *
	 * @param keyData The exported key data to serialize
	 * @return A JSON string (pretty printed) containing the key data fields
	 * @throws RuntimeException if serialization fails
	 */
	private String toJsonString(ExportKey200Response keyData) {
		// 1) Create a Jackson ObjectMapper
		ObjectMapper mapper = new ObjectMapper();
		// Registered so java.time values can be serialized. The date fields read in
		// exportKey(String) are plain strings and pass through as text either way.
		mapper.registerModule(new JavaTimeModule());

		// 2) Enable "pretty print" and write dates as text
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		// Writes any java.time values as ISO text instead of numeric epoch timestamps.
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

		// A new mapper is built on each call. JsonProcessingException is wrapped in
		// RuntimeException, so exportKey's IOException catch never sees it, even though
		// JsonProcessingException is itself an IOException.
		try {
			// 3) Convert the key data to a pretty-printed JSON string
			return mapper.writeValueAsString(keyData);

		} catch (JsonProcessingException e) {
			// If there's an issue (e.g. date/time fails), wrap in a RuntimeException
			throw new RuntimeException("Failed to serialize KeyData to JSON", e);
		}
	}
}
