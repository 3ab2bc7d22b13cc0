/*
 * Builds self-signed test certificates over one shared RSA key pair, along with a Bouncy Castle
 * PKCS12 keystore to hold them. keys() makes the 2048-bit pair once, and every certificate and key
 * entry reuses it, so each certificate's public key fits the one private key. Serial numbers come
 * from a shared counter, so each certificate made in a run gets its own.
 */
package norvonix;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys and certificates made in the tests, held in a software keystore whose provider (Bouncy
 * Castle) can use its keys, as a token's provider can.
 */
public final class TestKeys {

    /**
     * Password for key entries and for stored keystore files.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;
    public static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int ENCRYPTION = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;
    /**
     * The first incrementAndGet gives 1001, and it is atomic, so parallel calls still get distinct
     * serials.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1000);
    private static KeyPair keys;

    private TestKeys() {
    }

    /**
     * Synchronized so concurrent first calls cannot produce two different pairs.
     */
    public static synchronized KeyPair keys() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    /** Lower-case hex SHA-256 of the PAN, the SERIALNUMBER a PAN based certificate carries. */
    public static String panHash(String pan) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lower-case hex digits, giving 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pan.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A certificate for keys(), signed by itself. keyUsage 0 leaves the extension out, a null
     * policy leaves the certificate-policies extension out.
     */
    public static X509Certificate certificate(String subject, String issuer, int keyUsage, String policy,
            long notBefore, long notAfter) throws Exception {
        // Adding an already registered provider changes nothing, so calling this on every
        // certificate is harmless.
        Security.addProvider(new BouncyCastleProvider());
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet()));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setNotBefore(new Date(notBefore));
        generator.setNotAfter(new Date(notAfter));
        generator.setPublicKey(keys().getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        if (keyUsage != 0) {
            // The key usage extension is marked critical.
            generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        }
        if (policy != null) {
            generator.addExtension(X509Extensions.CertificatePolicies, false,
                    new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
        }
        // Signed with the "BC" provider, which is why that provider is registered above.
        return generator.generate(keys().getPrivate(), "BC");
    }

    /** A signing certificate valid now, for PAN based signing. */
    public static X509Certificate signingCertificate(String pan) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from one day ago to 365 days ahead, with the PAN hash in the serialNumber
        // attribute and a policy extension.
        return certificate("CN=Test Signer, 2.5.4.5=" + panHash(pan) + ", C=IN", "CN=Test Class 2 CA, O=Test",
                SIGNING, "2.16.356.100.2.2", now - DAY, now + 365 * DAY);
    }

    public static KeyStore emptyKeyStore() throws Exception {
        // Bouncy Castle is both the keystore's provider and the one able to use its keys.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        keyStore.load(null, null);
        return keyStore;
    }

    /** A key entry for keys() with this certificate. */
    public static void addKey(KeyStore keyStore, String alias, X509Certificate certificate) throws Exception {
        // The chain holds only the certificate itself, and the key is stored under PASSWORD.
        keyStore.setKeyEntry(alias, keys().getPrivate(), PASSWORD, new Certificate[] { certificate });
    }
}
