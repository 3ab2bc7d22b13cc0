/*
 * Offers three ways to produce a Base64 PKCS#7 signed structure from the key, certificate, chain
 * and provider copied from a KeystoreEntry. generator hands everything to PKCS7sign1.generatePKCS7
 * and encodes the bytes it returns; calculateSignature uses BouncyCastle's CMS generator with the
 * content embedded; createEnvelope builds the structure with the JDK's sun.security.pkcs classes
 * and an RSA cipher output as the signature value. Each returns null when a step throws.
 */
package norvonix.sign;

import emas.sign.PKCS7sign1;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class PKCS7Generator_1 {

    private PrivateKey privateKey;
    private String alias;
    private String tbs;
    private X509Certificate certificate;
    private Certificate[] certificateChain;
    private Provider provider;

    public PKCS7Generator_1(String alias, String tbs, KeystoreEntry keystoreEntry) {
        this.alias = alias;
        this.privateKey = keystoreEntry.getPrivateKey();
        this.tbs = tbs;
        this.certificate = keystoreEntry.getCertificate();
        this.certificateChain = keystoreEntry.getCertificateChain();
        this.provider = keystoreEntry.getProvider();
    }

    public String generator(StringBuffer logData) {
        PKCS7sign1 emSigner = new PKCS7sign1();

        try {
            // Encoded without line breaks (isChunked false) and in the URL-safe alphabet, where
            // commons-codec writes '-' and '_' instead of '+' and '/' and adds no '=' padding, so
            // this output differs from the other two methods, which use standard Base64.
            return new String(Base64.encodeBase64(
                    emSigner.generatePKCS7(alias, privateKey, tbs, certificate, certificateChain, provider, true, logData),
                    false, true));
        } catch (Exception ex) {
            // The exception is logged with no message; logData gets nothing from this method.
            Logger.getLogger(PKCS7Generator_1.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public String calculateSignature() {
        String data = null;
        try {
            // Only BouncyCastle is registered here, for the "BC" CertStore lookup; the keystore
            // provider is passed straight to generate instead of being installed.
            Security.addProvider(new BouncyCastleProvider());
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The first chain element is the signer certificate, so an empty chain throws into the
            // catch and null is returned.
            gen.addSigner(privateKey, (X509Certificate) certificateChain[0], CMSSignedDataGenerator.DIGEST_SHA256);
            // add the collection of certificates
            ArrayList<Certificate> certList = new ArrayList<Certificate>();
            for (int i = 0; i < certificateChain.length; i++) {
                certList.add(certificateChain[i]);
            }
            CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
            gen.addCertificatesAndCRLs(chainStore);

            // Unlike createEnvelope, tbs is not Base64-decoded: its characters become bytes in the
            // platform default charset and are signed as they are.
            CMSProcessable content = new CMSProcessableByteArray(tbs.getBytes());
            // true embeds the content in the output.
            CMSSignedData signedData = gen.generate(content, true, provider);
            data = new String(org.bouncycastle.util.encoders.Base64.encode(signedData.getEncoded()));

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // data is still null when anything above threw.
        return data;
    }

    public String createEnvelope() {
        String sessionDetails1 = null;
        try {
            // Here tbs must be Base64, and the decoded bytes must fit within one RSA block for the
            // key, or doFinal throws and null is returned.
            byte[] b = org.bouncycastle.util.encoders.Base64.decode(tbs);
            String digestAlgorithm = "SHA-256";
            AlgorithmId[] algids = { AlgorithmId.get(digestAlgorithm) };
            Cipher c = Cipher.getInstance("RSA");
            c.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] eval = c.doFinal(b);
            ContentInfo contentinfo = new ContentInfo(ContentInfo.DATA_OID, null);

            X509Certificate[] userX509 = { certificate };

            BigInteger serial = certificate.getSerialNumber();
            String signer = certificate.getIssuerDN().getName();
            AlgorithmId dalgid = AlgorithmId.getAlgorithmId(digestAlgorithm);
            SignerInfo si = new SignerInfo(new X500Name(signer), serial, dalgid, null, new AlgorithmId(
                    AlgorithmId.RSAEncryption_oid), eval, null); // eval is signature

            SignerInfo[] sinfo = new SignerInfo[1];
            sinfo[0] = si;
            PKCS7 p7 = new PKCS7(algids, contentinfo, userX509, sinfo);
            ByteArrayOutputStream b1 = new ByteArrayOutputStream();
            p7.encodeSignedData(b1);
            sessionDetails1 = new String(org.bouncycastle.util.encoders.Base64.encode(b1.toByteArray()));
            System.out.println("generator1" + sessionDetails1);
            return sessionDetails1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

}
