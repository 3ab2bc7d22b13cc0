/*
 * Stand-in for emascertviewer.CertViewer, the certificate viewer window that the signer's
 * "View Certificate" button opens. The real viewer is outside code that no registry serves; this
 * is its plainest working form: a window listing the certificate's main details.
 */
package emascertviewer;

import java.awt.Frame;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class CertViewer extends JDialog {

    private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    /**
     * Modal, so it is not blocked by the modal signer that opens it.
     */
    public CertViewer(Frame owner, X509Certificate certificate) {
        super(owner, "Certificate Details", true);
        DefaultTableModel model = new DefaultTableModel(new Object[] { "Field", "Value" }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        model.addRow(new Object[] { "Subject", certificate.getSubjectX500Principal().toString() });
        model.addRow(new Object[] { "Issuer", certificate.getIssuerX500Principal().toString() });
        model.addRow(new Object[] { "Serial Number", certificate.getSerialNumber().toString(16) });
        model.addRow(new Object[] { "Valid From", certificate.getNotBefore() });
        model.addRow(new Object[] { "Valid To", certificate.getNotAfter() });
        model.addRow(new Object[] { "Key Usage", keyUsage(certificate) });
        model.addRow(new Object[] { "Signature Algorithm", certificate.getSigAlgName() });
        getContentPane().add(new JScrollPane(new JTable(model)));
        setSize(600, 220);
        setLocationRelativeTo(owner);
    }

    private static String keyUsage(X509Certificate certificate) {
        boolean[] bits = certificate.getKeyUsage();
        if (bits == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bits.length && i < KEY_USAGES.length; i++) {
            if (bits[i]) {
                text.append(text.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
            }
        }
        return text.toString();
    }
}
