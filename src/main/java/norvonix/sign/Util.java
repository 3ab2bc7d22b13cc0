/*
 * Helpers for a certificate picker UI: a one-cell message table, an icon loaded from the
 * classpath, and getTableEntries, which walks a keystore's private-key entries and keeps those
 * that pass its filters. For each entry it builds a display row, works out a certificate class
 * from the first certificate policy or else from the issuer CN, then applies the expiry check, the
 * issuer prefix, the purpose's key-usage bits and the class. Kept aliases and rows are added
 * together, and the table is padded with blank rows before both are returned in a
 * TableEntriesBean.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;

public class Util {

    /**
     * The title is the single column header and the message the single cell.
     */
    public static TableModel getMessageDefaultTableModel(String messageTitle, String message) {
        return new DefaultTableModel(new String[][] { { message } }, new String[] { messageTitle });
    }

    /**
     * Gets the image resource by creating an imageIcon
     *
     * @param filename
     *            the path of the file
     * @param description
     *            the description
     * @return the image descriptor
     */
    public static ImageIcon getImageIcon(String filename, String description) {

        // Looked up through the class loader, so filename is relative to the classpath root and
        // takes no leading slash.
        URL resource = Util.class.getClassLoader().getResource(filename);
        if (resource == null) {
            System.err.println("Util getImage : resource not found:" + filename);
            return null;
        } else
            return new ImageIcon(resource, description);

    }

    /**
     * Read from the Keystore with the provider entered and to get the List of Certificates
     *
     * @param compositeCertificate
     *            - serial number and issuer CN separated by "~"; currently overridden with an empty value
     * @param keystore
     *            - Keystore Object
     * @param enableExpiryCheck
     *            - Enable ExpiryDate Check
     * @param regexFilterIssuerName
     *            - prefix the Issuer CN must start with
     * @param certificatePurpose
     *            - based on Purpose for eg ,ENC, DSC, ALL.ENC - Encryption, DSC for - Signing and ALL for both
     * @param certClass
     *            - based on CertClass
     * @return Object containing the List of Certificate Aliases and TableModel containing Certificate Details to be displayed
     * @throws KeyStoreException
     */
    public static TableEntriesBean getTableEntries(String compositeCertificate, KeyStore keystore,
            boolean enableExpiryCheck, String regexFilterIssuerName, String certificatePurpose, String certClass)
            throws KeyStoreException {
        System.out.println("++Inside Util.getTableEntries++");
        List<String> aliases = null;
        // aliases() throws KeyStoreException if the keystore has not been loaded; it propagates to
        // the caller.
        Enumeration<String> es = keystore.aliases();

        // Rows are read-only in the table.
        DefaultTableModel tm = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // The order here must match the order of values added to certificateVector below.
        List<String> columnNames = new ArrayList<String>();
        columnNames.add("Common Name");
        columnNames.add("Issuer Name");
        columnNames.add("Serial No");
        columnNames.add("Expiry Date");

        for (String string : columnNames) {
            tm.addColumn(string);
        }

        String certificateClass = null;
        // aliases is only created when the enumeration is non-null; otherwise null is returned in
        // the bean.
        if (es != null)

        {
            if (aliases == null)
                aliases = new ArrayList<String>();

            while (es.hasMoreElements()) {
                String validCertAlias = es.nextElement();
                // Only entries with a private key are listed; trusted-certificate entries are
                // skipped, and so are secret-key entries, which have no certificate.
                if (keystore.isKeyEntry(validCertAlias)) {
                    // For a key entry this is the first certificate of its chain.
                    X509Certificate cert = (X509Certificate) keystore.getCertificate(validCertAlias);
                    if (cert == null)
                        continue;
                    boolean certStatus = false;
                    String subjectCN = new X500Parser(cert.getSubjectX500Principal()).getCN();
                    String issuerCN = new X500Parser(cert.getIssuerX500Principal()).getCN();
                    // longValue keeps only the low 64 bits of the serial; serial 255 gives "ff"
                    // here, while the table column below shows "255" in decimal.
                    long n = cert.getSerialNumber().longValue();
                    String certSerialNumber = Long.toHexString(n);
                    System.out.println("++Cert Serial Number-" + certSerialNumber + "++");
                    String serialNo = "";
                    String iCN = "";

                    try {
                        // With compositeCertificate set to "", the split below never runs,
                        // serialNo and iCN stay empty and every certificate passes the match; the
                        // empty iCN also never matches the class checks further down.
                        compositeCertificate = "";
                        if (!compositeCertificate.equals("")) {
                            String[] compCertificate = compositeCertificate.split("~");
                            serialNo = compCertificate[0];
                            iCN = compCertificate[1];

                        }

                        // When both parts are given, the serial is compared as hex against
                        // certSerialNumber and the issuer against the issuer CN, each trimmed and
                        // case-insensitive.
                        if (serialNo.isEmpty() || iCN.isEmpty())
                            certStatus = true;
                        else
                            // Valid Only When both conditions are set.
                            if (serialNo.trim().equalsIgnoreCase(certSerialNumber)
                                    && iCN.trim().equalsIgnoreCase(issuerCN)) {
                                certStatus = true;
                            }
                        if (cert != null && certStatus) {
                            // Continue only when the certificate matches the given details
                        } else
                            continue;
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }

                    List<String> certificateVector = new ArrayList<String>();
                    certificateVector.add(subjectCN);
                    certificateVector.add(issuerCN);
                    certificateVector.add(cert.getSerialNumber().toString());
                    // Formatted in the default time zone.
                    String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(cert.getNotAfter());
                    certificateVector.add(expiryDate);

                    // Class 3 is the default when no policy sets another.
                    certificateClass = "3";

                    /*
                     * Get the Certificate Policy of the Certificate
                     */
                    byte[] extvalue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                    if (extvalue != null) {
                        try {
                            DEROctetString oct = (DEROctetString) (new ASN1InputStream(new ByteArrayInputStream(extvalue))
                                    .readObject());
                            ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(
                                    oct.getOctets())).readObject();
                            int pos = 0;
                            if (seq.size() < pos + 1) {
                                System.out.println("NULL AGAIN");
                            }

                            // Only the first policy in the sequence is examined.
                            PolicyInformation pol = new PolicyInformation((ASN1Sequence) seq.getObjectAt(pos));
                            String id = pol.getPolicyIdentifier().getId();

                            System.out.println("Certificate Policy id::" + id);
                            // The class comes from the last character of the dotted policy ID:
                            // "1.2.3.4.2" ends in "2" and gives class "2", a last arc of "12" also
                            // gives "2", and any other final digit keeps class "3".
                            String tempChar = id.substring(id.length() - 1, id.length());

                            if (tempChar.equals("1")) {
                                certificateClass = "1";
                            }
                            if (tempChar.equals("2")) {
                                certificateClass = "2";
                            }
                            if (tempChar.equals("3")) {
                                certificateClass = "3";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Checks the Issuer CN names for the certificate class
                    else {
                        // Reached only when the certificate has no policy extension.
                        System.out.println("++Inside issuerCN certificateClass check++");
                        // The first branch that matches wins, and no match falls back to class 3.
                        // Class III is tested first, then Class II: "Class I" is part of both.
                        if (issuerCN.contains("Class 3") || issuerCN.contains("Class III") || iCN.contains("Class 3")
                                || iCN.contains("Class III")) {
                            certificateClass = "3";

                        } else if (issuerCN.contains("Class 2") || issuerCN.contains("Class II")
                                || iCN.contains("Class 2") || iCN.contains("Class II")) {
                            certificateClass = "2";

                        } else if (issuerCN.contains("Class 1") || issuerCN.contains("Class I")
                                || iCN.contains("Class 1") || iCN.contains("Class I")) {
                            certificateClass = "1";
                        } else
                            certificateClass = "3"; // Default to Class 3


                    }

                    try {
                        // An expired or not-yet-valid certificate throws here and is caught below,
                        // so it is logged and left out of both lists.
                        if (enableExpiryCheck)
                            cert.checkValidity(new Date());

                        // A plain prefix test on the issuer CN; null disables it and an empty
                        // string lets every certificate through.
                        if (regexFilterIssuerName != null && !issuerCN.startsWith(regexFilterIssuerName))
                            continue;

                        System.out.println("++BEGIN:certificateType check++");
                        boolean[] keyUsage = null;
                        // A purpose other than ENC, DSC or ALL, or null, matches no branch, so the
                        // certificate is not listed.
                        if (certificatePurpose != null
                                && certificatePurpose.equalsIgnoreCase("ENC")) {
                            System.out.println("++certificateType-ENC++");
                            keyUsage = cert.getKeyUsage();
                            // Indices 2 and 3 are keyEncipherment and dataEncipherment; a
                            // certificate without a key usage extension gives null and is skipped.
                            if (keyUsage != null && (keyUsage[2] || keyUsage[3])) {
                                // certClass "0" turns the class filter off; otherwise certClass
                                // must not be null here.
                                if (!certClass.equals("0")) {
                                    System.out.println("++certificateType-ENC & certclass-0++");
                                    // matches treats certClass as a regular expression over the
                                    // whole class string, so "3" keeps only class 3 and "[23]"
                                    // keeps classes 2 and 3.
                                    if (certificateClass.matches(certClass)) {
                                        // Alias and row are always added together, so the first
                                        // aliases.size() rows line up with aliases by index.
                                        aliases.add(validCertAlias);
                                        tm.addRow(certificateVector.toArray());
                                    }
                                } else {
                                    aliases.add(validCertAlias);
                                    tm.addRow(certificateVector.toArray());
                                }
                            }
                        } else if (certificatePurpose != null
                                && certificatePurpose.equalsIgnoreCase("DSC")) {
                            System.out.println("++certificateType-DSC++");
                            keyUsage = cert.getKeyUsage();
                            // Indices 0 and 1 are digitalSignature and nonRepudiation.
                            if (keyUsage != null && (keyUsage[0] || keyUsage[1])) {

                                if (!certClass.equals("0")) {
                                    System.out.println("++certificateType-DSC & certclass-0++");
                                    if (certificateClass.matches(certClass)) {
                                        aliases.add(validCertAlias);
                                        tm.addRow(certificateVector.toArray());
                                    }
                                } else {
                                    aliases.add(validCertAlias);
                                    tm.addRow(certificateVector.toArray());
                                }
                            }

                        }

                        else if (certificatePurpose != null
                                && certificatePurpose.equalsIgnoreCase("ALL")) {
                            // ALL applies no key usage check, only the class filter.
                            System.out.println("++certificateType -ALL++");
                            if (!certClass.equals("0")) {
                                System.out.println("++certclass -0++");
                                if (certificateClass.matches(certClass)) {
                                    aliases.add(validCertAlias);
                                    tm.addRow(certificateVector.toArray());
                                }
                            } else {
                                aliases.add(validCertAlias);
                                tm.addRow(certificateVector.toArray());
                            }
                        }
                        System.out.println("++END:certificateType check++");
                    } catch (CertificateExpiredException ex) {
                        System.out.println("Certificate Expired :: alias is " + validCertAlias);
                    } catch (CertificateNotYetValidException ex) {
                        System.out.println("Certificate is not yet valid :: alias is " + validCertAlias);
                    }

                }
            }
        }

        TableEntriesBean tableEntries = new TableEntriesBean();

        int rowCount = 0;
        int minVisibleRows = 6;

        // Pads to six rows: with 2 matches, 4 blank rows are appended, while aliases keeps only
        // the 2 real entries.
        if ((rowCount = tm.getRowCount()) < minVisibleRows) {
            for (int i = rowCount; i < minVisibleRows; i++) {
                // We need to set the columnCount and pass here. Otherwise it will add row based
                // on 0 columns
                tm.addRow(new String[tm.getColumnCount()]);
            }
        }
        tableEntries.setTableModel(tm);
        tableEntries.setAliases(aliases);
        System.out.println("++Before TableEntries Return++");
        return tableEntries;
    }
}
