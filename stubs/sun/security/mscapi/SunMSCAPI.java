/*
 * Stand-in for the SunMSCAPI provider that JDKs on Windows install: it serves the Windows personal
 * certificate store as KeyStore type "Windows-MY". Linux JDKs lack it. This one serves that type
 * from a PKCS#12 file named by the system property windows.my.file, opened with the password in
 * windows.my.password; as the Windows store asks for no key password, keys are opened with that
 * file password too. Signature "SHA256withRSA" is handed on to the JDK's own, since Bouncy Castle
 * signs with the keystore's provider. The host registers it (a security properties file); the
 * project's code never does.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store provider");
        put("KeyStore.Windows-MY", WindowsMy.class.getName());
        put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
    }

    /** The Windows personal store: a read-only view of the PKCS#12 file. */
    public static final class WindowsMy extends KeyStoreSpi {

        private final KeyStore file;
        private char[] password;

        public WindowsMy() throws KeyStoreException {
            file = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException,
                CertificateException {
            String path = System.getProperty("windows.my.file");
            if (path == null) {
                throw new IOException("windows.my.file names no PKCS#12 file");
            }
            password = System.getProperty("windows.my.password", "").toCharArray();
            try (InputStream in = new FileInputStream(path)) {
                file.load(in, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return file.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> file.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> file.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> file.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(file::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> file.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(file::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> file.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> file.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> file.getCertificateAlias(cert));
        }

        /**
         * Refuses every write. The JDK's own Windows-MY store instead adds key entries to, and
         * deletes entries from, the user's Windows certificate store.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pass, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pass) throws IOException {
            throw new IOException("read-only");
        }

        private interface Read<T> {
            T get() throws KeyStoreException;
        }

        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** SHA256withRSA made by the JDK's own provider. */
    public static final class SHA256withRSA extends SignatureSpi {

        private final Signature jdk;

        public SHA256withRSA() throws GeneralSecurityException {
            // Signing goes only through SunRsaSign, so only keys that provider accepts can sign.
            // The JDK's Windows provider signs with keys held by Windows itself.
            jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            jdk.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            jdk.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            jdk.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            jdk.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return jdk.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return jdk.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
