/*
 * Creates a password-protected PKCS#12 file holding a fresh RSA key and self-signed certificate,
 * imports it into the key service, and exercises the imported key. main loads configuration, then
 * authenticate decrypts the stored client id and secret with an AES-GCM key derived by PBKDF2 and
 * logs the SDK in. Only then does runScenarioFlow write the .p12 file, send it base64-encoded with
 * its password, and sign, export, encrypt and decrypt a small text file under the new key id
 * before comparing the round trip. Configuration and credential failures end the process with exit
 * code 1, while failures inside the flow are only printed.
 */
package co.alvovio.ankasecure.sdk.examples;

import co.alvovio.ankasecure.sdk.AnkaSecureSdk;
import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.Pkcs12ImportSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * <h1>Scenario13_ImportPkcs12AndUse</h1>
 *
 * <p>
 * This scenario demonstrates how to import a private key from a PKCS#12 (.p12) file into
 * the Key Management System, and then use it for signing and encryption operations.
 * </p>
 *
 * <h2>Use Case:</h2>
 * <ul>
 * <li> The PKCS#12 format (.p12 or .pfx) is a common standard for bundling a private key
 * with its corresponding certificate chain and protecting it with a password.</li>
 * <li>This scenario shows the workflow for taking such a file, importing the private key
 * it contains, and then using that key to perform cryptographic work.</li>
 * </ul>
 *
 * <h2>Prerequisites:</h2>
 * <ul>
 * <li>This scenario generates a local PKCS#12 file containing an RSA private key and a
 * self-signed certificate using BouncyCastle.</li>
 * <li>The PKCS#12 file is password-protected. This password is required for the
 * import operation.</li>
 * </ul>
 *
 * <h2>Operations Demonstrated:</h2>
 * <ul>
 * <li> <strong>CLI-type Operation:</strong> {@link AnkaSecureSdk#importPrivateKeyPkcs12(Pkcs12ImportSpec)}</li>
 * <li> <strong>Key Retrieval:</strong> {@link AnkaSecureSdk#exportKey(String, String)} to fetch
 * the data of the imported key.</li>
 * <li> <strong>File Operations:</strong> {@link AnkaSecureSdk#signFileStream(String, String, String)} and
 * {@link AnkaSecureSdk#encryptFile(String, String, String)} and decrypt the file
 * to verify the imported key is functional.</li>
 * </ul>
 *
 * <h2>Configuration:</h2>
 * <p>
 * Configuration is loaded from the <strong>cli.properties</strong> file. The secure credentials
 * (clientIdEnc and clientSecretEnc) must be correctly defined within this file.
 * </p>
 */
public class ExampleScenario13
{

    /**
     * Order matters: authenticate exits the process on any failure, so runScenarioFlow only ever
     * receives an SDK instance that has logged in.
     */
    public static void main(String[] args)
    {
        System.out.println("===== SCENARIO 13 START =====");
        System.out.println("Purpose: Demonstrate importing a .p12 private key, then signing & encrypting.");
        Properties props = loadProperties();
        AnkaSecureSdk sdk = authenticate(props);
        runScenarioFlow(sdk);
        System.out.println("===== SCENARIO 13 END =====");
    }

    /**
     * Loads properties from a local file, a system property-defined file, or the classpath.
     */
    private static Properties loadProperties()
    {
        Properties props = new Properties();
        // A relative name, so it is resolved against the current working directory.
        File localFile = new File("cli.properties");

        // Exactly one source is loaded, with no merging. A local cli.properties wins over the
        // cli.config system property, which wins over the classpath resource.
        if (localFile.exists())
        {
            try (InputStream input = new FileInputStream(localFile))
            {
                props.load(input);
                System.out.println("SCENARIO 13: Properties loaded from local file: " + localFile.getAbsolutePath());
            }
            catch (IOException e)
            {
                System.err.println("SCENARIO 13: Error loading properties from local file: " + e.getMessage());
                // A read error on a file that exists ends the run instead of falling back to the
                // other sources.
                System.exit(1);
            }
        }
        else
        {
            // Set with -Dcli.config=path on the command line; it is null when absent.
            String configPath = System.getProperty("cli.config");
            if (configPath != null)
            {
                File configFile = new File(configPath);
                if (configFile.exists())
                {
                    try (InputStream input = new FileInputStream(configFile))
                    {
                        props.load(input);
                        System.out.println("SCENARIO 13: Properties loaded from system property: " + configFile.getAbsolutePath());
                    }
                    catch (IOException e)
                    {
                        System.err.println("SCENARIO 13: Error loading properties from system property: " + e.getMessage());
                        System.exit(1);
                    }
                }
                else
                {
                    // configPath file doesn't exist, try the classpath resource
                    loadFromResource(props);
                }
            }
            else
            {
                // no system property is set, try the classpath resource
                loadFromResource(props);
            }
        }
        return props;
    }

    private static void loadFromResource(Properties props)
    {
        // The leading slash makes the lookup start at the classpath root, not at this class's
        // package.
        try (InputStream input = ExampleScenario13.class.getResourceAsStream("/cli.properties"))
        {
            // getResourceAsStream signals a missing resource by returning null rather than
            // throwing, so the null case must be checked here.
            if (input == null)
            {
                System.err.println("SCENARIO 13: Could not find /cli.properties in the classpath.");
                System.exit(1);
            }
            props.load(input);
            System.out.println("SCENARIO 13: Properties loaded from resource /cli.properties");
        }
        catch (IOException e)
        {
            System.err.println("SCENARIO 13: Error loading properties from resource /cli.properties: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Authenticates the SDK using decrypted credentials from the properties.
     */
    private static AnkaSecureSdk authenticate(Properties props)
    {
        // This checks the uuid and both encrypted values before any decryption. client.salt is not
        // checked here: if it is missing, hexToBytes fails inside deriveKey and the run ends
        // through the catch below.
        if (!isCliInitialized(props))
        {
            System.err.println("SCENARIO 13: ERROR - The CLI is not initialized with secure credentials. Please run 'init' first.");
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
            // One key is derived and reused for both values, because the id and the secret decrypt
            // under the same uuid and salt.
            byte[] derivedKey = deriveKey(uuid, salt);
            clientId = decryptValue(encClientId, derivedKey);
            clientSecret = decryptValue(encClientSecret, derivedKey);
        }
        catch (Exception e)
        {
            System.err.println("SCENARIO 13: Error decrypting credentials: " + e.getMessage());
            System.exit(1);
            return null; // Should not reach here
        }

        // The SDK is built from the same properties, so any settings beyond credentials come from
        // whichever source was loaded above.
        AnkaSecureSdk sdk = new AnkaSecureSdk(props);
        try
        {
            sdk.authenticateApplication(clientId, clientSecret);
            System.out.println("SCENARIO 13: Authentication successful for clientId: " + clientId);
        }
        catch (AnkaSecureSdkException ex)
        {
            System.err.println("SCENARIO 13: Failed to authenticate: " + ex.getMessage());
            System.exit(1);
        }

        return sdk;
    }

    private static boolean isCliInitialized(Properties props)
    {
        String uuid = props.getProperty("client.uuid");
        String encId = props.getProperty("clientIdEnc");
        String encSec = props.getProperty("clientSecretEnc");
        // isBlank treats whitespace-only values as missing, and all three must be present for the
        // CLI to count as initialized.
        return (uuid != null && !uuid.isBlank() && encId != null && !encId.isBlank() && encSec != null && !encSec.isBlank());
    }

    private static byte[] deriveKey(String uuid, String saltHex)
    {
        try
        {
            byte[] saltBytes = hexToBytes(saltHex);
            // PBKDF2 runs with the uuid as the password, 150000 iterations and a 256-bit output,
            // giving the 32-byte key that makes the cipher below AES-256. Changing the iteration
            // count or the length yields a different key, and decrypting the stored values then
            // fails the GCM tag check.
            PBEKeySpec spec = new PBEKeySpec(uuid.toCharArray(), saltBytes, 150_000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        }
        catch (Exception e)
        {
            throw new RuntimeException("SCENARIO 13: Key derivation failed: " + e.getMessage(), e);
        }
    }

    private static String decryptValue(String base64Cipher, byte[] key)
    {
        // A missing or blank input yields an empty string instead of an error. The two values
        // decrypted in authenticate are already known to be non-blank.
        if (base64Cipher == null || base64Cipher.isBlank()) return "";
        try
        {
            byte[] combined = Base64.getDecoder().decode(base64Cipher);
            // The decoded bytes are a 12-byte IV followed by ciphertext with a 16-byte tag at its
            // end. For example, 60 decoded bytes give a 12-byte IV and 48 bytes for doFinal, which
            // hold 32 bytes of plaintext plus the tag.
            byte[] iv = Arrays.copyOfRange(combined, 0, 12);
            byte[] cipherBytes = Arrays.copyOfRange(combined, 12, combined.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            // doFinal checks the 128-bit tag first, so a wrong key or altered input throws. That
            // exception is wrapped below and ends the run in authenticate.
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new RuntimeException("SCENARIO 13: Failed to decrypt: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex)
    {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            // Each pair of hex digits becomes one byte, so the input must have an even length. For
            // "0aff": at i=0, 0<<4 + 10 = 10 gives 0x0A; at i=2, 15<<4 + 15 = 255, which casts to
            // byte -1.
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * The main logic flow for this scenario.
     */
    private static void runScenarioFlow(AnkaSecureSdk sdk)
    {
        try
        {
            // 1) Create sample P12 file
            File p12LocalFile = new File("scenario13_key.p12");
            Path p12File = p12LocalFile.toPath();
            // The same password protects the generated file and is sent with the import, so both
            // must stay equal or the service cannot open the container.
            String p12Password = "myP12pass";

            // The file is overwritten on each run and must be fully written before readAllBytes
            // reads it back for the import.
            createTestPkcs12(p12File, p12Password);
            System.out.println("SCENARIO 13: Generated local PKCS#12 file -> " + p12File);

            // 2) Import the key
            String importedKid = "scenario13Imported_" + System.currentTimeMillis();

            byte[] p12Bytes = Files.readAllBytes(p12File);
            // The whole .p12 container, key and certificate together, travels as one base64 string
            // inside the import spec.
            String p12Base64 = Base64.getEncoder().encodeToString(p12Bytes);

            Pkcs12ImportSpec p12Spec = new Pkcs12ImportSpec();
            p12Spec.setKid(importedKid);
            p12Spec.setP12FileBase64(p12Base64);
            p12Spec.setP12Password(p12Password);

            // The key id set above becomes the handle for every later sign, export, encrypt and
            // decrypt call in this flow.
            sdk.importPrivateKeyPkcs12(p12Spec);
            System.out.println("SCENARIO 13: Imported private key, kid -> " + importedKid);

            // 3) Create data to sign
            File dataToSign = new File("doc13.txt");
            // This file is overwritten each run and serves three roles: input to signing, input to
            // encryption, and the reference for the final comparison.
            Files.writeString(dataToSign.toPath(),
                    "Scenario13 data: signing with an imported .p12 private key (stream).");
            System.out.println("SCENARIO 13: Data file created -> " + dataToSign.getAbsolutePath());

            // 4) Sign the file (streaming)
            File signatureFile = new File("doc13.sig");
            // The signature is written to its own file and is not verified anywhere in this flow.
            sdk.signFileStream(importedKid, dataToSign.getAbsolutePath(), signatureFile.getAbsolutePath());
            System.out.println("SCENARIO 13: File signed -> " + signatureFile.getAbsolutePath());

            // 5) Demonstrate exportKey
            File exportedPub = new File("scenario13_imported_pub.json");
            // The exported key data is only written out; nothing here reads it back.
            sdk.exportKey(importedKid, exportedPub.getAbsolutePath());
            System.out.println("SCENARIO 13: Exported key data -> " + exportedPub.getAbsolutePath());

            // 6) Encrypt the file
            File encryptedFile = new File("doc13.enc");
            sdk.encryptFile(importedKid, dataToSign.getAbsolutePath(), encryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 13: File encrypted -> " + encryptedFile.getAbsolutePath());

            // 7) Decrypt back
            File decryptedFile = new File("doc13_dec.txt");
            // Decrypting with the same id used for encryption is the round trip that shows the
            // imported key works.
            sdk.decryptFile(importedKid, encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath());
            System.out.println("SCENARIO 13: File decrypted -> " + decryptedFile.getAbsolutePath());

            // Compare
            String origContent = Files.readString(dataToSign.toPath());
            String decContent = Files.readString(decryptedFile.toPath());
            // This compares the full text of both files. A mismatch is only reported and does not
            // change the exit code.
            if (origContent.equals(decContent))
            {
                System.out.println("SCENARIO 13: Success! Decrypted content matches the original.");
            }
            else
            {
                System.err.println("SCENARIO 13: Mismatch! Decrypted content does NOT match.");
            }
        }
        catch (AnkaSecureSdkException ex)
        {
            // Catch order runs from the SDK exception, to I/O, to everything else. Certificate or
            // keystore errors from createTestPkcs12 land in the last branch with a stack trace,
            // and none of these branches exit the process.
            System.err.println("SCENARIO 13: SDK error => " + ex.getMessage());
        }
        catch (IOException ioEx)
        {
            System.err.println("SCENARIO 13: File I/O error => " + ioEx.getMessage());
        }
        catch (Exception e)
        {
            System.err.println("SCENARIO 13: Unexpected error => " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Create a self-signed PKCS#12 file containing a 2048-bit RSA keypair.
     */
    private static void createTestPkcs12(Path p12Path, String password) throws Exception
    {
        // Security.addProvider does nothing if the same provider is already installed, so calling
        // it on every run is harmless.
        Security.addProvider(new BouncyCastleProvider());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        // A PKCS#12 private key entry needs a certificate chain, so a self-signed certificate is
        // built for the new key pair.
        X509Certificate cert = generateSelfSignedCertificate(kp, "CN=Scenario13Test, O=Testing, C=US");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream creates an empty keystore; setKeyEntry throws on a keystore
        // that was never loaded.
        ks.load(null, password.toCharArray());

        // The entry password and the store password at the final step are the same string, which
        // is also the password sent with the import.
        ks.setKeyEntry("testkey",
                kp.getPrivate(),
                password.toCharArray(),
                new Certificate[]
                {
                        cert
                }
        );

        try (FileOutputStream fos = new FileOutputStream(p12Path.toFile()))
        {
            // store writes the entire keystore, including the single key entry, to the file in one
            // step.
            ks.store(fos, password.toCharArray());
        }
    }

    private static X509Certificate generateSelfSignedCertificate(KeyPair keyPair, String subjectDn) throws Exception
    {
        X500Name issuer = new X500Name(subjectDn);
        // Issuer and subject are the same name, which is what makes the certificate self-signed.
        X500Name subject = issuer;
        // The serial number is the current time in milliseconds, so it is always positive.
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
        Date notBefore = new Date();
        Calendar cal = Calendar.getInstance();
        // The certificate is valid from the moment it is created until one calendar year later.
        cal.add(Calendar.YEAR, 1);
        Date notAfter = cal.getTime();

        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer, serial, notBefore, notAfter, subject, keyPair.getPublic()
        );

        // The certificate is signed with the pair's own private key, to match the issuer being the
        // subject.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA")
                .build(keyPair.getPrivate());
        X509CertificateHolder certHolder = builder.build(contentSigner);

        // This turns the BouncyCastle holder into a standard X509Certificate, the type that
        // KeyStore.setKeyEntry accepts in the chain.
        return new JcaX509CertificateConverter()
                .setProvider(new BouncyCastleProvider())
                .getCertificate(certHolder);
    }
}
