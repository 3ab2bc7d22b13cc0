package norvonix;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A small window that shows one line of status while a certificate store opens.
 */
public class PKCS7Loader extends JWindow {

    private final JLabel status = new JLabel("Loading...", SwingConstants.CENTER);

    public PKCS7Loader() {
        status.setBorder(BorderFactory.createEtchedBorder());
        getContentPane().add(status, BorderLayout.CENTER);
        setSize(320, 60);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
    }

    /**
     * Replaces the shown text.
     */
    public void change(String text) {
        status.setText(text);
    }
}
