/*
 * Tests which keystore entries Util.getTableEntries lists for each type, class, expiry and
 * issuer-prefix filter. setUp builds one keystore with seven key entries plus one
 * trusted-certificate entry. Their certificates differ in key usage, class policy, issuer and
 * validity window, all measured from a single clock reading. list() calls getTableEntries and
 * checks that each table row matches its alias. It returns the aliases sorted, so expectations do
 * not depend on the keystore's enumeration order.
 */
package norvonix.sign;

import static norvonix.TestKeys.DAY;
import static norvonix.TestKeys.ENCRYPTION;
import static norvonix.TestKeys.SIGNING;
import static norvonix.TestKeys.certificate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import norvonix.TestKeys;

/**
 * The certificate list's rules (J4): which keystore entries Util.getTableEntries lists, and how.
 */
public class UtilTest {

    private static final String CLASS_2_POLICY = "2.16.356.100.2.2";
    private static KeyStore keyStore;

    @BeforeClass
    public static void setUp() throws Exception {
        // Reading the clock once makes every window relative to the same instant. "expired" ended
        // a day ago and "future" starts in a day, while the rest straddle now, so the expiry check
        // drops just those two.
        long now = System.currentTimeMillis();
        keyStore = TestKeys.emptyKeyStore();
        // Class from the policy id's last digit, or else from the issuer name, or else 3.
        add("dsc2", SIGNING, CLASS_2_POLICY, "CN=Acme Sub CA", now - DAY, now + DAY);
        add("enc3", ENCRYPTION, null, "CN=Acme Class 3 CA", now - DAY, now + DAY);
        add("dsc1", SIGNING, null, "CN=Other Class 1 CA", now - DAY, now + DAY);
        add("roman2", SIGNING, null, "CN=Acme Class II CA", now - DAY, now + DAY);
        // With key usage 0 this entry is neither DSC nor enc and appears only under "ALL". It
        // falls to the default class 3, so "1|3" lists it.
        add("plain", 0, null, "CN=Acme Root", now - DAY, now + DAY);
        add("expired", SIGNING, CLASS_2_POLICY, "CN=Acme Sub CA", now - 10 * DAY, now - DAY);
        add("future", SIGNING, CLASS_2_POLICY, "CN=Acme Sub CA", now + DAY, now + 10 * DAY);
        // A certificate entry, not a key entry. No expectation ever includes "trusted".
        keyStore.setCertificateEntry("trusted", certificate("CN=trusted", "CN=Acme Sub CA", SIGNING, CLASS_2_POLICY,
                now - DAY, now + DAY));
    }

    private static void add(String alias, int keyUsage, String policy, String issuer, long from, long to) throws Exception {
        TestKeys.addKey(keyStore, alias, certificate("CN=" + alias, issuer, keyUsage, policy, from, to));
    }

    private static List<String> list(boolean expiryCheck, String issuerPrefix, String type, String certClass) throws Exception {
        TableEntriesBean entries = Util.getTableEntries("", keyStore, expiryCheck, issuerPrefix, type, certClass);
        TableModel table = entries.getTableModel();
        List<String> aliases = entries.getAliases();
        // The table is padded to at least six rows. With one alias there are six rows, and rows 1
        // to 5 hold null in column 0.
        assertEquals(Math.max(6, aliases.size()), table.getRowCount());
        for (int row = 0; row < table.getRowCount(); row++) {
            if (row < aliases.size()) {
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(aliases.get(row));
                // getName() gives RFC 2253 text such as "CN=dsc2", so column 0 must hold just
                // "dsc2". Column 2 holds the serial number in decimal.
                assertEquals("CN=" + table.getValueAt(row, 0), certificate.getSubjectX500Principal().getName());
                assertEquals(certificate.getSerialNumber().toString(), table.getValueAt(row, 2));
            } else {
                assertNull(table.getValueAt(row, 0));
            }
        }
        // The TreeSet sorts the aliases and also folds any repeats into one.
        return Arrays.asList(new TreeSet<>(aliases).toArray(new String[0]));
    }

    @Test
    public void typeFollowsKeyUsageAndOnlyKeyEntriesAreListed() throws Exception {
        // Class "0" lists every class. "DSC" lists the signing entries, and "enc" lists the
        // encryption one.
        assertEquals(Arrays.asList("dsc1", "dsc2", "expired", "future", "roman2"), list(false, null, "DSC", "0"));
        assertEquals(Arrays.asList("enc3"), list(false, null, "enc", "0"));
        assertEquals(Arrays.asList("dsc1", "dsc2", "enc3", "expired", "future", "plain", "roman2"),
                list(false, null, "ALL", "0"));
        assertEquals(Arrays.asList(), list(false, null, "SSL", "0"));

        // A secret-key entry is a key entry with no certificate: it is left out.
        KeyStore withSecretKey = KeyStore.getInstance("PKCS12");
        withSecretKey.load(null, null);
        withSecretKey.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), TestKeys.PASSWORD, null);
        TestKeys.addKey(withSecretKey, "dsc", (X509Certificate) keyStore.getCertificate("dsc2"));
        assertEquals(Arrays.asList("dsc"), Util.getTableEntries("", withSecretKey, false, null, "ALL", "0").getAliases());
    }

    @Test
    public void classComesFromThePolicyOrTheIssuerAndMatchesAsARegex() throws Exception {
        assertEquals(Arrays.asList("dsc2", "expired", "future", "roman2"), list(false, null, "ALL", "2"));
        assertEquals(Arrays.asList("dsc1", "enc3", "plain"), list(false, null, "ALL", "1|3"));
        assertEquals(Arrays.asList("dsc1"), list(false, null, "DSC", "[13]"));
    }

    @Test
    public void expiryCheckAndIssuerPrefixFilter() throws Exception {
        assertEquals(Arrays.asList("dsc1", "dsc2", "roman2"), list(true, null, "DSC", "0"));
        // The issuers read "CN=Acme ...", so the prefix is tested against the CN value, not the
        // full name. Only dsc1 and the two out-of-date entries drop.
        assertEquals(Arrays.asList("dsc2", "enc3", "plain", "roman2"), list(true, "Acme", "ALL", "0"));
        assertEquals(Arrays.asList("dsc2", "enc3", "expired", "future", "plain", "roman2"), list(false, "Acme", "ALL", "0"));
    }
}
