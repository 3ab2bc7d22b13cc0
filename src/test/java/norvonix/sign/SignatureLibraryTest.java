/*
 * Tests the library's signing paths (PKCS7Generator_1, PKCS7Generator, PKCS7sign2 and the two
 * createEnvelope methods) with one test key and its certificate. It also tests the checks on a
 * signature: signatureVerify, getSignatureDetail and PKCS7CertificateExtractor. setUp fills the
 * shared static state once: the certificate, a keystore holding it under "signer", and a Websigner
 * built while its password dialog is cancelled. Every signature a test makes goes through
 * verifiedContent, which runs the Websigner checks, extracts the signer certificates and hands
 * back the embedded content. The last test feeds in data that is not PKCS#7 and a signature whose
 * text was altered after signing.
 */
package norvonix.sign;

import static norvonix.Ui.await;
import static norvonix.Ui.click;
import static norvonix.Ui.inBackground;
import static norvonix.Ui.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import emas.sign.PKCS7sign2;
import norvonix.PKCS7Loader;
import norvonix.TestKeys;
import norvonix.WebsignerRequest;
import norvonix.WebsignerResponse;
import sun.security.pkcs.PKCS7;

/**
 * The signing calls a library caller makes with a key, its certificate and chain (J13), and the
 * checks on a Base64 PKCS#7 (J14).
 */
public class SignatureLibraryTest {

    private static final String TBS = "amount=100&to=ABCDE1234F";
    /**
     * The Base64 form goes to PKCS7Generator, and the tests expect it to sign the decoded bytes,
     * so its signed content still equals TBS.
     */
    private static final String TBS_BASE64 = Base64.encodeBase64String(TBS.getBytes());
    private static X509Certificate certificate;
    private static KeyStore keyStore;
    private static Websigner websigner;

    @BeforeClass
    public static void setUp() throws Exception {
        // These three statics are shared by every test and are only written here, so tests must
        // not change them.
        certificate = TestKeys.signingCertificate("ABCDE1234F");
        keyStore = TestKeys.emptyKeyStore();
        // "signer" is the alias that entry() and every generator call use. The key is read back
        // with TestKeys.PASSWORD.
        TestKeys.addKey(keyStore, "signer", certificate);

        // A Websigner whose PIN prompt was cancelled: the checks are its methods.
        WebsignerResponse response = new WebsignerResponse(null);
        response.setLogData(new StringBuffer());
        // The constructor runs through inBackground so this thread stays free to click Cancel on
        // the PasswordDialog. result(created) is only taken after that click.
        Future<Websigner> created = inBackground(() -> new Websigner(new WebsignerRequest(TBS), response, new PKCS7Loader()));
        click(await(PasswordDialog.class), "Cancel");
        websigner = result(created);
    }

    /**
     * Builds a fresh KeystoreEntry on each call, with the private key set explicitly from the
     * keystore. No test shares an entry with another.
     */
    private static KeystoreEntry entry() throws Exception {
        KeystoreEntry entry = new KeystoreEntry(keyStore, "signer");
        entry.setPrivateKey((PrivateKey) keyStore.getKey("signer", TestKeys.PASSWORD));
        return entry;
    }

    /** Checks the signature as the signer does and returns its signed content. */
    private static byte[] verifiedContent(String signature) throws Exception {
        // Passes only for a signature that carries its content. For a detached one,
        // getSignedContent() would be null and the last line would throw.
        assertEquals("success", websigner.signatureVerify(signature));
        assertFalse(websigner.getSignatureDetail(signature).isEmpty());
        // The factory is asked for the "PKCS7" extractor. The test expects exactly the test
        // certificate back, with nothing else and in that order.
        Certificate[] signers = CertificateExtractorFactory.getInstance("PKCS7", null, Base64.decodeBase64(signature)).extract();
        assertArrayEquals(new Certificate[] { certificate }, signers);
        return (byte[]) new CMSSignedData(Base64.decodeBase64(signature)).getSignedContent().getContent();
    }

    @Test
    public void signTypeOneGeneratorSignsTheTextUrlSafe() throws Exception {
        // addProvider returns -1 and changes nothing if "BC" is already installed, so this line is
        // harmless when tests run in any order.
        Security.addProvider(new BouncyCastleProvider());
        String signature = new PKCS7Generator_1("signer", TBS, entry()).generator(new StringBuffer());
        // The keystore's provider was installed before the call, so the call leaves it installed.
        assertNotNull(Security.getProvider("BC"));
        // No '+', '/' or '=' means the URL-safe alphabet without padding. verifiedContent can
        // still read it because commons-codec's decodeBase64 accepts both alphabets.
        assertFalse(signature.matches(".*[+/=].*"));
        assertArrayEquals(TBS.getBytes(), verifiedContent(signature));
    }

    @Test
    public void generatorOneCalculateSignatureSignsTheText() throws Exception {
        String signature = new PKCS7Generator_1("signer", TBS, entry()).calculateSignature();
        assertArrayEquals(TBS.getBytes(), verifiedContent(signature));
    }

    @Test
    public void signTypeThreeSignsTheDecodedData() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // The input is TBS_BASE64, yet the expected content is the raw TBS bytes.
        String signature = new PKCS7Generator("signer", TBS_BASE64, entry()).calculateSignature(new StringBuffer());
        assertNotNull(Security.getProvider("BC"));
        assertArrayEquals(TBS.getBytes(), verifiedContent(signature));
    }

    @Test
    public void pkcs7SignTwoSignsTheText() throws Exception {
        byte[] pkcs7 = new PKCS7sign2().generatePKCS7("signer", entry().getPrivateKey(), TBS, certificate,
                new Certificate[] { certificate }, keyStore.getProvider(), true);
        assertArrayEquals(TBS.getBytes(), verifiedContent(Base64.encodeBase64String(pkcs7)));

        // A provider without the signature algorithm: the failure comes back with its cause.
        try {
            // The SUN provider has no SHA256withRSA signature, since the JDK puts that in
            // SunRsaSign. fail() throws an AssertionError, which the catch below does not take.
            new PKCS7sign2().generatePKCS7("signer", entry().getPrivateKey(), TBS, certificate,
                    new Certificate[] { certificate }, Security.getProvider("SUN"), true);
            fail("signed without SHA256withRSA");
        } catch (CertStoreException e) {
            assertTrue(e.getCause() instanceof NoSuchAlgorithmException);
        }
    }

    @Test
    public void envelopesHoldTheDataUnderThePrivateKey() throws Exception {
        for (String envelope : new String[] { new PKCS7Generator("signer", TBS_BASE64, entry()).createEnvelope(),
                new PKCS7Generator_1("signer", TBS_BASE64, entry()).createEnvelope() }) {
            PKCS7 pkcs7 = new PKCS7(Base64.decodeBase64(envelope));
            assertArrayEquals(new X509Certificate[] { certificate }, pkcs7.getCertificates());
            // With the JDK's providers, "RSA" means RSA/ECB/PKCS1Padding. Decrypting with the
            // public key undoes a PKCS#1 type 1 operation made with the private key.
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, certificate.getPublicKey());
            assertArrayEquals(TBS.getBytes(), rsa.doFinal(pkcs7.getSignerInfos()[0].getEncryptedDigest()));
        }
    }

    @Test
    public void checksRefuseWhatIsNotAVerifiedPkcs7() throws Exception {
        // This is valid Base64 but not DER, so the checks are expected to report failure rather
        // than throw. The extractor gives an empty array.
        String notPkcs7 = Base64.encodeBase64String("not a signature".getBytes());
        assertEquals("failure", websigner.signatureVerify(notPkcs7));
        assertEquals("", websigner.getSignatureDetail(notPkcs7));
        assertEquals(0, new PKCS7CertificateExtractor(Base64.decodeBase64(notPkcs7)).extract().length);

        // The signed text changed after signing: the structure parses, the signer does not verify.
        byte[] signed = Base64.decodeBase64(new PKCS7Generator_1("signer", TBS, entry()).calculateSignature());
        // In an attached signature the content appears verbatim in the DER, so the first match is
        // the text. Flipping the low bit turns 'a' (0x61) into '`' (0x60), which keeps every
        // length the same so the structure still parses.
        int at = indexOf(signed, TBS.getBytes());
        signed[at] ^= 1;
        String tampered = Base64.encodeBase64String(signed);
        assertNotNull(new PKCS7(signed));
        // No certificates come back once the signature fails, so the extractor is expected to
        // verify and not only parse.
        assertEquals(0, new PKCS7CertificateExtractor(signed).extract().length);
        assertEquals("failure", websigner.signatureVerify(tampered));
    }

    /**
     * A plain left-to-right search that returns the first match. For data {1,2,3,2,3} and part
     * {2,3} it returns 1. The bound i + part.length <= data.length keeps j inside data, and an
     * empty part returns 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        outer: for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        // Fails the test here with a clear message rather than leaving a bad index for the caller
        // to use.
        throw new AssertionError("part not found");
    }
}
