package norvonix.sign;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * The Windows counterpart of LinuxStore and MACStore: serves aliases, keys and certificates from
 * the Windows personal certificate store, which the JDK on Windows offers as keystore type
 * "Windows-MY".
 */
public class WindowsStore {

    /**
     * Keystore type of the Windows personal ("MY") certificate store.
     */
    private static String keyStoreType = "Windows-MY";
    private List<String> aliasesList = null;
    private KeyStore loadedKeyStore = null;
    String status = null;

    /**
     * Opens the Windows personal store. Returns "success", or null when the store can't be opened.
     * The store asks for no PIN of its own, so password may be null; so may logData.
     */
    public String init(char[] password, StringBuffer logData) {
        System.out.println("Loading Windows Store....");
        try {
            KeyStore keystore = KeyStore.getInstance(keyStoreType);
            keystore.load(null, password);
            loadedKeyStore = keystore;
            status = "success";
            return status;
        } catch (Exception e) {
            System.out.println("Failed to load the Windows Store - " + e);
            if (logData != null) {
                logData.append("Failed to load the Windows Store - " + e + "\n");
            }
            return null;
        }
    }

    /**
     * Lists the loaded store's entries through Util and keeps their aliases for getAliasesList.
     * Returns null on any failure.
     */
    public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType, String certClass) {
        try {
            TableEntriesBean tableEntries = Util.getTableEntries(certDetails, loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certType, certClass);
            aliasesList = tableEntries.getAliases();
            return tableEntries;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Aliases from the last successful getTableEntries; null before that.
     */
    public List<String> getAliasesList() {
        return aliasesList;
    }

    /**
     * Wraps the loaded store and alias with the alias's private key, which is null when the alias
     * has none. The Windows store needs no key password, so password may be null.
     */
    public KeystoreEntry getKeyStoreEntry(String alias, char[] password) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        try {
            Key key = loadedKeyStore.getKey(alias, password);
            if (key instanceof PrivateKey) {
                keystoreEntry.setPrivateKey((PrivateKey) key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keystoreEntry;
    }

    /**
     * Null when the alias has no certificate. A KeyStoreException is logged and also gives null.
     */
    public Certificate getCertificate(String alias) {
        return new KeystoreEntry(loadedKeyStore, alias).getCertificate();
    }
}
