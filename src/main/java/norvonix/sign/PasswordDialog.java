/*
 * Shows a modal dialog asking for a password and records how it was closed. The constructor lays
 * out a label, a password field and two buttons at fixed positions, then wires the buttons, Enter
 * and Escape in the field, and the window close to set selectedOption and hide the dialog. Because
 * the dialog is modal, setVisible(true) blocks the caller until it is hidden; the caller then
 * reads getSelectedOption and getPassword.
 */
package norvonix.sign;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog implements ActionListener {

    public static final String OPTION_OK = "OK";
    public static final String OPTION_CANCEL = "CANCEL";

    /**
     * Filled only by the OK button's own listener; Enter leaves it unset, so getPassword, which
     * reads the field, is the value to use.
     */
    char[] password;
    private String selectedOption;
    // Variables declaration - do not modify
    private JButton jButtonCancel;
    private JButton jButtonOK;

    private JLabel jLabelPassword;

    private JPasswordField jPasswordField;

    // End of variables declaration

    public String getSelectedOption() {
        // Stays null until OK, Cancel, Enter, Escape or closing the window is used.
        return selectedOption;
    }

    /**
     * Reads the field's current contents each time, returning a new array the caller may clear
     * after use.
     */
    public char[] getPassword() {
        return jPasswordField.getPassword();
    }

    public PasswordDialog(JDialog parentFrame, String text) {
        // true makes the dialog modal; text becomes its title.
        super(parentFrame, text, true);

        // Must run first: the listeners below are attached to components created there.
        initComponents();
        setSize(328, 140);
        setLocationRelativeTo(parentFrame);
        // The default hide-on-close stays in place, and closing the window counts as Cancel, as
        // Escape does.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                selectedOption = OPTION_CANCEL;
            }
        });

        jButtonOK.setActionCommand(OPTION_OK);
        jButtonOK.addActionListener(this);

        jButtonCancel.setActionCommand(OPTION_CANCEL);
        jButtonCancel.addActionListener(this);

        // "PASSWORD" matches neither branch of actionPerformed, so Enter in the field is handled
        // by CustomKeyListener instead.
        jPasswordField.setActionCommand("PASSWORD");
        jPasswordField.addActionListener(this);

        jPasswordField.addKeyListener(new CustomKeyListener());

    }

    private void initComponents() {// GEN-BEGIN:initComponents

        jLabelPassword = new JLabel();
        jPasswordField = new JPasswordField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setAlwaysOnTop(true);
        // With a null layout every component is placed only by its setBounds call, which fits the
        // size set in the constructor.
        getContentPane().setLayout(null);
        jLabelPassword.setFont(new Font("Tahoma", Font.BOLD, 10));
        jLabelPassword.setText("Enter Password");
        getContentPane().add(jLabelPassword);
        jLabelPassword.setBounds(10, 30, 100, 20);
        jPasswordField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jPasswordFieldActionPerformed(evt);
            }
        });
        getContentPane().add(jPasswordField);
        jPasswordField.setBounds(120, 30, 170, 20);
        jButtonOK.setText("OK");
        // The OK button ends up with two listeners: this one stores the password, and the dialog
        // itself sets the option and hides.
        jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });
        getContentPane().add(jButtonOK);
        jButtonOK.setBounds(120, 60, 70, 23);
        jButtonCancel.setText("Cancel");
        getContentPane().add(jButtonCancel);
        jButtonCancel.setBounds(200, 60, 90, 23);

    }// GEN-END:initComponents

    private void jButtonOKActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
        password = jPasswordField.getPassword();
    }// GEN-LAST:event_jButtonOKActionPerformed

    private void jPasswordFieldActionPerformed(ActionEvent evt) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals(OPTION_OK)) {
            selectedOption = OPTION_OK;
            setVisible(false);
        } else if (cmd.equals(OPTION_CANCEL)) {
            selectedOption = OPTION_CANCEL;
            setVisible(false);
        }
    }

    /**
     * Only keyPressed acts; Enter counts as OK and Escape as Cancel.
     */
    class CustomKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {

        }

        @Override
        public void keyPressed(KeyEvent e) {

            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                selectedOption = OPTION_OK;
                System.out.println("selectedOption " + selectedOption);
                setVisible(false);
            }

            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                selectedOption = OPTION_CANCEL;
                System.out.println("selectedOption " + selectedOption);
                setVisible(false);
            }

        }

        @Override
        public void keyReleased(KeyEvent e) {

        }

    }

}
