package norvonix.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One alias of a loaded keystore: its certificate and chain, the private key a store sets on it,
 * and the keystore's provider, the one that can use the key.
 */
public class KeystoreEntry {

    private final KeyStore keyStore;
    private final String alias;
    private PrivateKey privateKey;

    public KeystoreEntry(KeyStore keyStore, String alias) {
        this.keyStore = keyStore;
        this.alias = alias;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * The alias's certificate, or null when it has none or the keystore can't be read.
     */
    public X509Certificate getCertificate() {
        try {
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(KeystoreEntry.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * The alias's certificate chain, signer first, or null when it has none or the keystore can't
     * be read.
     */
    public Certificate[] getCertificateChain() {
        try {
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(KeystoreEntry.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public Provider getProvider() {
        return keyStore.getProvider();
    }

    /**
     * True when the entry holds both a private key and a certificate, so it can sign.
     */
    public boolean isReady() {
        return privateKey != null && getCertificate() != null;
    }
}
