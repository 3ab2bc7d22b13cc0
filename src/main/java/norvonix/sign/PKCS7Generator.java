/*
 * Builds a Base64-encoded PKCS#7 signed structure over a Base64 payload, using the private key,
 * certificate, chain and provider copied from a KeystoreEntry when the object is made.
 * calculateSignature registers BouncyCastle and the entry's provider, signs with SHA-256 against
 * the first chain certificate, attaches the whole chain and hands the decoded payload to
 * customgenerate, reporting progress into the caller's buffer. createEnvelope assembles the
 * structure itself with the JDK's sun.security.pkcs classes, putting an RSA cipher output over the
 * decoded payload in as the signature value. Both return null when any step throws.
 */
package norvonix.sign;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.embc.cms.CMSSignedData;
import org.embc.cms.CMSSignedDataGenerator;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Generator {

    private PrivateKey privateKey;
    private String alias;
    private String tbs;
    private X509Certificate certificate;
    /**
     * Element 0 is used as the signer certificate, so the chain must be non-empty and start with
     * an X509Certificate.
     */
    private Certificate[] certificateChain;
    private Provider provider;

    public PKCS7Generator(String alias, String tbs, KeystoreEntry keystoreEntry) {
        this.alias = alias;
        this.privateKey = keystoreEntry.getPrivateKey();
        this.tbs = tbs;
        this.certificate = keystoreEntry.getCertificate();
        this.certificateChain = keystoreEntry.getCertificateChain();
        this.provider = keystoreEntry.getProvider();
    }

    public String calculateSignature(StringBuffer logData) {
        String data = null;
        int position = -1;
        try {
            // addProvider returns -1 and does nothing when a provider of that name is already
            // installed, so repeated calls register BouncyCastle once; it must be present for the
            // "BC" CertStore lookup below.
            Security.addProvider(new BouncyCastleProvider());
            try {
                // position stays -1 if the provider was already installed or registering it threw;
                // only a positive position leads to removal later.
                position = Security.addProvider(provider);
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
            }
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSigner(privateKey, (X509Certificate) certificateChain[0], CMSSignedDataGenerator.DIGEST_SHA256);
            logData.append("Adding the certificate chain.." + "\n");
            // add the collection of certificates
            ArrayList<Certificate> certList = new ArrayList<Certificate>();
            for (int i = 0; i < certificateChain.length; i++) {
                certList.add(certificateChain[i]);
            }
            CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
            gen.addCertificatesAndCRLs(chainStore);

            logData.append("Generating the signed data.." + "\n");
            // The payload is Base64-decoded first, so tbs must be valid Base64; a decoding error
            // lands in the outer catch.
            CMSSignedData signedData = gen.customgenerate(Base64.decode(tbs), false,
                    provider.getName());
            data = new String(Base64.encode(signedData.getEncoded()));
            try {
                // Only the keystore provider is removed, and only when this call installed it;
                // BouncyCastle stays registered. A removal failure is logged but the signature is
                // still returned.
                if (position != -1)
                    Security.removeProvider(provider.getName());
            } catch (Exception ex) {
                System.out.println(ex.getLocalizedMessage());
                logData.append(ex + "\n");
            }
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            logData.append(ex + "\n");
            // Removed here too: left installed, it would answer to the next session's provider
            // name, and that session's key can't be used in it.
            if (position != -1)
                Security.removeProvider(provider.getName());
            return null;
        }

    }

    public String createEnvelope() {
        String sessionDetails1 = null;
        try {
            byte[] b = Base64.decode(tbs);
            String digestAlgorithm = "SHA-256";
            AlgorithmId[] algids = { AlgorithmId.get(digestAlgorithm) };
            // The private key is used in encrypt mode and doFinal handles a single RSA block, so
            // the decoded payload must fit within the key's size or the method returns null.
            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] eval = c.doFinal(b);
            // With null content the payload itself is not embedded in the result.
            ContentInfo contentinfo = new ContentInfo(ContentInfo.DATA_OID, null);

            // Only the end-entity certificate goes into the structure, not the chain.
            X509Certificate[] userX509 = { certificate };

            BigInteger serial = certificate.getSerialNumber();
            // The signer is identified by issuer name and serial number, so the issuer DN string
            // is parsed back into an X500Name.
            String signer = certificate.getIssuerDN().getName();
            AlgorithmId dalgid = AlgorithmId.getAlgorithmId(digestAlgorithm);
            SignerInfo si = new SignerInfo(new X500Name(signer), serial, dalgid, null, new AlgorithmId(
                    AlgorithmId.RSAEncryption_oid), eval, null); // eval is signature

            SignerInfo[] sinfo = new SignerInfo[1];
            sinfo[0] = si;
            PKCS7 p7 = new PKCS7(algids, contentinfo, userX509, sinfo);
            ByteArrayOutputStream b1 = new ByteArrayOutputStream();
            p7.encodeSignedData(b1);
            sessionDetails1 = new String(Base64.encode(b1.toByteArray()));
            System.out.println("generator" + sessionDetails1);
            return sessionDetails1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

}
