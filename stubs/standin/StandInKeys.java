/*
 * STAND-IN: part of a small local replacement of the remote cryptography service, which cannot
 * be had here. It holds keys in memory and does real cryptography with BouncyCastle; it is not
 * the real service and shares no code with it.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.SecretKeyWithEncapsulation;
import org.bouncycastle.jcajce.spec.KEMExtractSpec;
import org.bouncycastle.jcajce.spec.KEMGenerateSpec;
import org.bouncycastle.jcajce.spec.MLDSAParameterSpec;
import org.bouncycastle.jcajce.spec.MLKEMParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.jcajce.provider.BouncyCastlePQCProvider;
import org.bouncycastle.pqc.jcajce.spec.FalconParameterSpec;

/** The stand-in's key store: its algorithm table, its keys, and what each key can do. */
final class StandInKeys {

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider("BCPQC") == null) {
            Security.addProvider(new BouncyCastlePQCProvider());
        }
    }

    /** A request the service refuses, with the HTTP status it answers. */
    static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One supported algorithm: its family, the JCA names and parameters, and its uses. */
    record Alg(String kty, String alg, String jcaFamily, String provider, AlgorithmParameterSpec spec,
               String signature, boolean encrypts, boolean signs) {
    }

    static final List<Alg> ALGORITHMS = List.of(
            new Alg("oct", "AES-256", "AES", null, null, null, true, false),
            new Alg("RSA", "RSA-2048", "RSA", "BC", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4),
                    "SHA256withRSA", true, true),
            new Alg("EC", "EC-521", "EC", "BC", new ECGenParameterSpec("secp521r1"), "SHA512withECDSA", true, true),
            new Alg("ML-KEM", "ML-KEM-512", "ML-KEM", "BC", MLKEMParameterSpec.ml_kem_512, null, true, false),
            new Alg("ML-KEM", "ML-KEM-768", "ML-KEM", "BC", MLKEMParameterSpec.ml_kem_768, null, true, false),
            new Alg("ML-KEM", "ML-KEM-1024", "ML-KEM", "BC", MLKEMParameterSpec.ml_kem_1024, null, true, false),
            new Alg("Dilithium", "Dilithium3", "ML-DSA", "BC", MLDSAParameterSpec.ml_dsa_65, "ML-DSA", false, true),
            new Alg("Dilithium", "Dilithium5", "ML-DSA", "BC", MLDSAParameterSpec.ml_dsa_87, "ML-DSA", false, true),
            new Alg("FALCON", "FALCON-1024", "Falcon", "BCPQC", FalconParameterSpec.falcon_1024, "Falcon", false,
                    true));

    /** A stored key with its metadata; the fields are read and written under the key's lock. */
    static final class StoredKey {
        final String kid;
        final String kty;
        final Alg alg;
        final String uuid = UUID.randomUUID().toString();
        final String createdAt = now();
        SecretKey secret;
        PublicKey publicKey;
        PrivateKey privateKey;
        List<String> keyOps;
        Boolean exportable;
        String expiresAt;
        String softLimitExpiration;
        Integer maxUsageLimit;
        Integer softUsageLimit;
        String status = "ACTIVE";
        int usageCount;
        String lastUsedAt;

        StoredKey(String kid, String kty, Alg alg) {
            this.kid = kid;
            this.kty = kty;
            this.alg = alg;
        }

        synchronized void used() {
            usageCount++;
            lastUsedAt = now();
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, StoredKey> keys = new ConcurrentHashMap<>();

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    /** Finds the algorithm by name; a given kty must name the same family, case ignored. */
    static Alg algorithm(String kty, String alg) {
        for (Alg a : ALGORITHMS) {
            if (a.alg().equalsIgnoreCase(String.valueOf(alg))
                    && (kty == null || a.kty().equalsIgnoreCase(kty))) {
                return a;
            }
        }
        throw new Refused(400, "Unsupported algorithm: kty=" + kty + ", alg=" + alg);
    }

    Iterable<StoredKey> all() {
        return Collections.unmodifiableCollection(keys.values());
    }

    StoredKey get(String kid) {
        StoredKey k = keys.get(kid);
        if (k == null) {
            throw new Refused(404, "Key not found: " + kid);
        }
        return k;
    }

    void remove(String kid) {
        if (keys.remove(kid) == null) {
            throw new Refused(404, "Key not found: " + kid);
        }
    }

    private StoredKey add(StoredKey k) {
        if (k.kid == null || k.kid.isBlank()) {
            throw new Refused(400, "kid is required");
        }
        if (keys.putIfAbsent(k.kid, k) != null) {
            throw new Refused(409, "Key already exists: " + k.kid);
        }
        return k;
    }

    StoredKey generate(String kid, String kty, String alg) throws GeneralSecurityException {
        Alg a = algorithm(kty, alg);
        StoredKey k = new StoredKey(kid, kty, a);
        if (a.spec() == null) {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256, RANDOM);
            k.secret = kg.generateKey();
        } else {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(a.jcaFamily(), a.provider());
            kpg.initialize(a.spec(), RANDOM);
            KeyPair kp = kpg.generateKeyPair();
            k.publicKey = kp.getPublic();
            k.privateKey = kp.getPrivate();
        }
        return add(k);
    }

    /** Imports Base64 key material: X.509 public key and/or PKCS#8 private key (raw bytes for AES). */
    StoredKey importKey(String kid, String kty, String alg, String publicB64, String privateB64)
            throws GeneralSecurityException {
        Alg a = algorithm(kty, alg);
        StoredKey k = new StoredKey(kid, kty, a);
        if (a.spec() == null) {
            if (privateB64 == null) {
                throw new Refused(400, "An oct key needs its key bytes in privateKey");
            }
            k.secret = new SecretKeySpec(Base64.getDecoder().decode(privateB64), "AES");
        } else {
            if (publicB64 == null && privateB64 == null) {
                throw new Refused(400, "publicKey or privateKey is required");
            }
            if (publicB64 != null) {
                k.publicKey = decodePublic(a, publicB64);
            }
            if (privateB64 != null) {
                k.privateKey = keyFactory(a).generatePrivate(
                        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateB64)));
            }
        }
        return add(k);
    }

    /** Imports the first private key of a Base64 PKCS#12 file with its certificate's public key. */
    StoredKey importPkcs12(String kid, String p12Base64, String password) throws GeneralSecurityException {
        char[] pw = password == null ? null : password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(String.valueOf(p12Base64))), pw);
        } catch (java.io.IOException e) {
            throw new Refused(400, "Cannot open the PKCS#12 file: " + e.getMessage());
        }
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                PublicKey pub = ks.getCertificate(alias).getPublicKey();
                String alg = pub instanceof RSAPublicKey rsa ? "RSA-" + rsa.getModulus().bitLength()
                        : pub instanceof ECPublicKey ec ? "EC-" + ec.getParams().getCurve().getField().getFieldSize()
                        : pub.getAlgorithm();
                Alg a = algorithm(null, alg);
                StoredKey k = new StoredKey(kid, a.kty(), a);
                k.publicKey = pub;
                k.privateKey = (PrivateKey) ks.getKey(alias, pw);
                return add(k);
            }
        }
        throw new Refused(400, "The PKCS#12 file holds no private key");
    }

    static PublicKey decodePublic(Alg a, String publicB64) throws GeneralSecurityException {
        if (a.spec() == null) {
            throw new Refused(400, a.alg() + " has no public key");
        }
        return keyFactory(a).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicB64)));
    }

    private static KeyFactory keyFactory(Alg a) throws GeneralSecurityException {
        return KeyFactory.getInstance(a.jcaFamily(), a.provider());
    }

    // ---------------- what a key may do

    /** The key for an encryption or signature, refused when revoked or of the wrong kind. */
    StoredKey forUse(String kid, boolean encrypt) {
        StoredKey k = get(kid);
        if ("REVOKED".equals(k.status)) {
            throw new Refused(403, "Key is revoked: " + kid);
        }
        if (encrypt ? !k.alg.encrypts() : !k.alg.signs()) {
            throw new Refused(400, k.alg.alg() + " cannot " + (encrypt ? "encrypt" : "sign"));
        }
        k.used();
        return k;
    }

    /** The key for a decryption or verification: its private (or public) part must be held. */
    StoredKey forReverse(String kid, boolean decrypt) {
        StoredKey k = get(kid);
        if (decrypt ? !k.alg.encrypts() : !k.alg.signs()) {
            throw new Refused(400, k.alg.alg() + " cannot " + (decrypt ? "decrypt" : "verify"));
        }
        if (decrypt && k.secret == null && k.privateKey == null) {
            throw new Refused(400, "Key " + kid + " holds no private key to decrypt with");
        }
        if (!decrypt && k.publicKey == null) {
            throw new Refused(400, "Key " + kid + " holds no public key to verify with");
        }
        k.used();
        return k;
    }

    // ---------------- encryption: AES-256-GCM, the data key carried by RSA-OAEP, ECDH or ML-KEM

    static byte[] encrypt(StoredKey k, byte[] plain) throws GeneralSecurityException {
        return k.secret != null ? gcm(Cipher.ENCRYPT_MODE, k.secret, null, plain)
                : encryptWithPublic(k.alg, k.publicKey, plain);
    }

    /** Envelope: 2-byte length, the carried data key, then the GCM nonce and ciphertext. */
    static byte[] encryptWithPublic(Alg a, PublicKey pub, byte[] plain) throws GeneralSecurityException {
        if (!a.encrypts() || pub == null) {
            throw new Refused(400, a.alg() + " cannot encrypt");
        }
        SecretKey dataKey;
        byte[] carried;
        switch (a.jcaFamily()) {
            case "RSA" -> {
                KeyGenerator kg = KeyGenerator.getInstance("AES");
                kg.init(256, RANDOM);
                dataKey = kg.generateKey();
                Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "BC");
                oaep.init(Cipher.ENCRYPT_MODE, pub, RANDOM);
                carried = oaep.doFinal(dataKey.getEncoded());
            }
            case "EC" -> {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
                kpg.initialize(((ECPublicKey) pub).getParams(), RANDOM);
                KeyPair eph = kpg.generateKeyPair();
                dataKey = ecdh(eph.getPrivate(), pub);
                carried = eph.getPublic().getEncoded();
            }
            default -> {
                KeyGenerator kem = KeyGenerator.getInstance("ML-KEM", "BC");
                kem.init(new KEMGenerateSpec(pub, "AES", 256), RANDOM);
                SecretKeyWithEncapsulation s = (SecretKeyWithEncapsulation) kem.generateKey();
                dataKey = new SecretKeySpec(s.getEncoded(), "AES");
                carried = s.getEncapsulation();
            }
        }
        ByteBuffer out = ByteBuffer.allocate(2 + carried.length);
        out.putShort((short) carried.length).put(carried);
        return gcm(Cipher.ENCRYPT_MODE, dataKey, out.array(), plain);
    }

    static byte[] decrypt(StoredKey k, byte[] data) throws GeneralSecurityException {
        if (k.secret != null) {
            return gcm(Cipher.DECRYPT_MODE, k.secret, null, data);
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        byte[] carried = new byte[in.getShort() & 0xffff];
        in.get(carried);
        SecretKey dataKey;
        switch (k.alg.jcaFamily()) {
            case "RSA" -> {
                Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "BC");
                oaep.init(Cipher.DECRYPT_MODE, k.privateKey);
                dataKey = new SecretKeySpec(oaep.doFinal(carried), "AES");
            }
            case "EC" -> dataKey = ecdh(k.privateKey,
                    keyFactory(k.alg).generatePublic(new X509EncodedKeySpec(carried)));
            default -> {
                KeyGenerator kem = KeyGenerator.getInstance("ML-KEM", "BC");
                kem.init(new KEMExtractSpec(k.privateKey, carried, "AES", 256));
                dataKey = new SecretKeySpec(kem.generateKey().getEncoded(), "AES");
            }
        }
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        return gcm(Cipher.DECRYPT_MODE, dataKey, null, rest);
    }

    private static SecretKey ecdh(Key priv, Key pub) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", "BC");
        ka.init(priv);
        ka.doPhase(pub, true);
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
        return new SecretKeySpec(hash, "AES");
    }

    /** AES-256-GCM; encrypting writes prefix, nonce, ciphertext; decrypting reads nonce, ciphertext. */
    private static byte[] gcm(int mode, SecretKey key, byte[] prefix, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            c.init(mode, key, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(data);
            byte[] head = prefix == null ? new byte[0] : prefix;
            return ByteBuffer.allocate(head.length + iv.length + ct.length).put(head).put(iv).put(ct).array();
        }
        if (data.length < 12) {
            throw new Refused(400, "Encrypted data is too short");
        }
        c.init(mode, key, new GCMParameterSpec(128, data, 0, 12));
        return c.doFinal(data, 12, data.length - 12);
    }

    // ---------------- signatures

    static byte[] sign(StoredKey k, byte[] data) throws GeneralSecurityException {
        if (k.privateKey == null) {
            throw new Refused(400, "Key " + k.kid + " holds no private key to sign with");
        }
        Signature s = Signature.getInstance(k.alg.signature(), k.alg.provider());
        s.initSign(k.privateKey, RANDOM);
        s.update(data);
        return s.sign();
    }

    static boolean verify(Alg a, PublicKey pub, byte[] data, byte[] signature) throws GeneralSecurityException {
        if (!a.signs()) {
            throw new Refused(400, a.alg() + " cannot verify");
        }
        Signature s = Signature.getInstance(a.signature(), a.provider());
        s.initVerify(pub);
        s.update(data);
        try {
            return s.verify(signature);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }
}
