/*
 * Runs SignPKCS7.open on a background thread while the test thread answers its windows through Ui:
 * a PasswordDialog for the token PIN, a Websigner table for choosing a certificate, and
 * JOptionPane boxes for messages. A session goes open, then enterPin, then choose or selectRow and
 * a button click, then result to join the background call. That order matters because each helper
 * waits for the window the step before makes appear. Signatures are checked by decoding the Base64
 * CMS output and comparing its single signer and its signed content. Some tests change os.name,
 * security providers or system properties to steer which store opens.
 */
package norvonix;

import static norvonix.Ui.answer;
import static norvonix.Ui.await;
import static norvonix.Ui.click;
import static norvonix.Ui.close;
import static norvonix.Ui.find;
import static norvonix.Ui.inBackground;
import static norvonix.Ui.onEdt;
import static norvonix.Ui.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.awt.event.KeyEvent;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

import emascertviewer.CertViewer;
import norvonix.sign.LinuxStore;
import norvonix.sign.MACStore;
import norvonix.sign.PKCS7CertificateExtractor;
import norvonix.sign.PasswordDialog;
import norvonix.sign.Websigner;
import sun.security.mscapi.SunMSCAPI;

/**
 * The applet as the page calls it: open(...), then the getters. The token is the SoftHSM2 stand-in
 * that stubs/softhsm-token.sh makes.
 */
public class SignPKCS7Test {

    /**
     * The token PIN; tests use an empty string and "0000" as the rejected ones.
     */
    private static final String PIN = "1234";
    /**
     * The PAN the SIGNER certificate matches; any other PAN makes Sign refuse that certificate.
     */
    private static final String PAN = "ABCDE1234F";
    /**
     * Signed as plain bytes for sign type 1; sign type 3 tests pass it Base64-encoded instead.
     */
    private static final String TBS = "invoice 42: 1000 INR";
    /**
     * Common names as shown in column 0 of the Websigner table, which choose matches exactly.
     */
    private static final String SIGNER = "Token Signer";
    private static final String NO_PAN_SIGNER = "No PAN Signer";
    /**
     * Shown when Sign or View Certificate is pressed with no usable row selected.
     */
    private static final String SELECT = "Please select the certificate";

    /**
     * Shared by every session within one test, so assertions read what the last open left behind.
     */
    private final SignPKCS7 page = new SignPKCS7();

    /**
     * Fixed uid, expiry check on, empty issuer filter, classes "1|2|3" and type "DSC"; open blocks
     * until its windows are answered, so it runs in the background and result joins it.
     */
    private Future<?> open(String tbs, String pan, String signType) {
        return inBackground(() -> {
            page.open("uid-7", tbs, pan, signType, true, "", "1|2|3", "DSC");
            return null;
        });
    }

    /**
     * Clicks OK without waiting for the outcome; an empty or wrong PIN then raises a message box
     * the caller must answer.
     */
    private static void enterPin(String pin) throws Exception {
        PasswordDialog prompt = await(PasswordDialog.class);
        // The first password field found is filled on the event thread, where Swing components are
        // changed.
        onEdt(() -> find(prompt, JPasswordField.class, f -> true).setText(pin));
        click(prompt, "OK");
    }

    /** Waits for the signer and selects the row at this index. */
    private static Websigner selectRow(int row) throws Exception {
        Websigner signer = await(Websigner.class);
        JTable table = find(signer, JTable.class, t -> true);
        // The signer reads the selected row when Sign or View Certificate is pressed.
        onEdt(() -> table.setRowSelectionInterval(row, row));
        return signer;
    }

    /** Waits for the signer and selects the certificate with this common name. */
    private static Websigner choose(String commonName) throws Exception {
        Websigner signer = await(Websigner.class);
        JTable table = find(signer, JTable.class, t -> true);
        // Rows are scanned by column 0; blank rows never equal a name, so only real certificates
        // match.
        for (int row = 0; row < table.getRowCount(); row++) {
            if (commonName.equals(table.getValueAt(row, 0))) {
                return selectRow(row);
            }
        }
        // Fails the test rather than signing with some other certificate.
        throw new AssertionError(commonName + " is not listed");
    }

    /** A whole session: open, the right PIN, Sign with the PAN's certificate. */
    private Object signOnToken(String tbs, String signType) throws Exception {
        Future<?> open = open(tbs, PAN, signType);
        enterPin(PIN);
        click(choose(SIGNER), "Sign");
        // Rethrows whatever open threw, and times out after 30 seconds.
        return result(open);
    }

    private static void cancelSigner(Websigner signer) throws Exception {
        click(signer, "Cancel");
        // Yes confirms the exit, which lets open return.
        assertEquals("Do you want to exit from Web Signer?", answer("Yes"));
    }

    /** Verifies the signature's signer and content; returns the signer's certificate. */
    private static X509Certificate assertSigned(String signature, byte[] content) throws Exception {
        // The extractor yields the signer certificates of the decoded CMS; exactly one is
        // expected.
        byte[] der = Base64.decodeBase64(signature);
        Certificate[] signers = new PKCS7CertificateExtractor(der).extract();
        assertEquals(1, signers.length);
        // The content is carried inside the signature, so it can be compared byte for byte.
        assertArrayEquals(content, (byte[]) new CMSSignedData(der).getSignedContent().getContent());
        return (X509Certificate) signers[0];
    }

    @Test
    public void signTypeOneSignsTheDataOnTheToken() throws Exception {
        signOnToken(TBS, "1");

        // The signature text holds no '+', '/' or '='; commons-codec still decodes it, as it
        // accepts the URL-safe alphabet and missing padding.
        assertFalse(page.getGeneratedSignature().matches(".*[+/=].*"));
        X509Certificate certificate = assertSigned(page.getGeneratedSignature(), TBS.getBytes());
        // Uses the default locale for month names, as the page's own date text is compared against
        // it.
        SimpleDateFormat date = new SimpleDateFormat("dd-MMM-yyyy");
        // A successful session leaves finalStatus at "start".
        assertEquals("start", page.getFinalStatus());
        assertEquals("uid-7", page.getuID());
        assertEquals(SIGNER, page.getCommonNameOfSigner());
        assertEquals(certificate.getSerialNumber().toString(), page.getSerialNumber());
        assertEquals("Security Test CA", page.getIssuerCommonName());
        assertEquals(date.format(certificate.getNotBefore()), page.getIssuedDate());
        assertEquals(date.format(certificate.getNotAfter()), page.getExpiryDate());
        assertEquals("2", page.getCertificateClass());
        // "signer" is the token's alias for the SIGNER entry.
        assertEquals("signer", page.getCertificateAliasName());
        assertTrue(page.getSignedDate().contains("SigningTime"));
    }

    /** A sign type 3 session that fails with this message and leaves no signature. */
    private void signTypeThreeFails(String tbs, String message) throws Exception {
        Future<?> open = open(tbs, PAN, "3");
        enterPin(PIN);
        click(choose(SIGNER), "Sign");
        // The message box shows before open returns, so it is answered first and only then joined.
        assertEquals(message, answer("OK"));
        result(open);
        assertEquals("failed", page.getFinalStatus());
        assertEquals("", page.getGeneratedSignature());
    }

    @Test
    public void signTypeThreeSignsEachBase64Payload() throws Exception {
        // A single payload is decoded before signing, so the signed content equals the raw bytes,
        // not the Base64 text.
        signOnToken(Base64.encodeBase64String(TBS.getBytes()), "3");
        assertSigned(page.getGeneratedSignature(), TBS.getBytes());

        // "##" separates payloads on input, and the signatures come back joined by "##" in the
        // same order.
        signOnToken(Base64.encodeBase64String("first".getBytes()) + "##" + Base64.encodeBase64String("second".getBytes()), "3");
        String[] parts = page.getGeneratedSignature().split("##");
        assertEquals(2, parts.length);
        assertSigned(parts[0], "first".getBytes());
        assertSigned(parts[1], "second".getBytes());

        // A payload that cannot be signed gives this message, status "failed" and an empty
        // signature.
        signTypeThreeFails("abc", "Signature Cancelled/Failed");
        // The second payload fails to sign: the whole request fails.
        signTypeThreeFails(Base64.encodeBase64String("first".getBytes()) + "##abc", "Signature Verification Failed");

        // The failures left no provider behind that would refuse the next session's key.
        signOnToken(Base64.encodeBase64String(TBS.getBytes()), "3");
        // This session succeeding shows the failures above did not spoil the next run.
        assertSigned(page.getGeneratedSignature(), TBS.getBytes());
    }

    @Test
    public void cancellingThePinPromptEndsWithoutSigning() throws Exception {
        // Three ways to dismiss the PIN prompt follow: its Cancel button, Escape in the field, and
        // closing the window.
        Future<?> open = open(TBS, PAN, "1");
        click(await(PasswordDialog.class), "Cancel");
        result(open);
        assertEquals("", page.getGeneratedSignature());

        open = open(TBS, PAN, "1");
        JPasswordField field = find(await(PasswordDialog.class), JPasswordField.class, f -> true);
        // The key event goes straight to the field, so whatever Escape handling the dialog has
        // sees it as a key press.
        onEdt(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        result(open);
        assertEquals("", page.getGeneratedSignature());

        open = open(TBS, PAN, "1");
        close(await(PasswordDialog.class));
        result(open);
        assertEquals("", page.getGeneratedSignature());
        // Dismissing the prompt leaves finalStatus at "start", unlike cancelling the signer.
        assertEquals("start", page.getFinalStatus());
    }

    @Test
    public void anEmptyOrWrongPinAsksAgain() throws Exception {
        Future<?> open = open(TBS, PAN, "1");
        enterPin("");
        // Each rejected PIN is reported, then the prompt appears again, so enterPin is called
        // again.
        assertEquals("Password cannot be empty, Kindly enter token password.", answer("OK"));
        enterPin("0000");
        assertEquals("Wrong password. Please enter correct password.", answer("OK"));
        enterPin(PIN);
        click(choose(SIGNER), "Sign");
        result(open);
        assertSigned(page.getGeneratedSignature(), TBS.getBytes());
    }

    @Test
    public void signingWithoutAChosenCertificateAsksForOne() throws Exception {
        Future<?> open = open(TBS, PAN, "1");
        enterPin(PIN);
        Websigner signer = await(Websigner.class);
        // Nothing is selected yet, so Sign only shows the SELECT message.
        click(signer, "Sign");
        assertEquals(SELECT, answer("OK"));
        JTable table = find(signer, JTable.class, t -> true);
        // The table always has six rows here, whatever the token holds.
        assertEquals(6, table.getRowCount());
        // The token holds two certificates; the rows after them are blank.
        click(selectRow(5), "Sign");
        assertEquals(SELECT, answer("OK"));
        cancelSigner(signer);
        result(open);
        // Cancelling the signer sets finalStatus to "canceled".
        assertEquals("canceled", page.getFinalStatus());
    }

    @Test
    public void aCertificateThatIsNotThePansIsRefused() throws Exception {
        // The SIGNER certificate does not match this PAN.
        Future<?> open = open(TBS, "ZZZZZ9999Z", "1");
        enterPin(PIN);
        click(choose(SIGNER), "Sign");
        assertEquals("The DSC you are trying to affix does not match with the selected PAN.", answer("OK"));
        // After a refusal the signer stays open, so another row can be chosen in the same session.
        Websigner signer = choose(NO_PAN_SIGNER);
        click(signer, "Sign");
        assertEquals("Selected certificate is not a PAN based certificate, Please select the valid certificate to sign.",
                answer("OK"));
        cancelSigner(signer);
        result(open);
        assertEquals("", page.getGeneratedSignature());
    }

    @Test
    public void viewCertificateShowsTheChosenCertificate() throws Exception {
        Future<?> open = open(TBS, PAN, "1");
        enterPin(PIN);
        Websigner signer = await(Websigner.class);
        click(signer, "View Certificate");
        assertEquals(SELECT, answer("OK"));
        click(choose(SIGNER), "View Certificate");
        CertViewer viewer = await(CertViewer.class);
        // The viewer's table has a cell in its first row that shows the chosen certificate's
        // subject.
        assertNotNull(find(viewer, JTable.class, t -> String.valueOf(t.getValueAt(0, 1)).contains("CN=" + SIGNER)));
        close(viewer);
        cancelSigner(signer);
        result(open);
    }

    @Test
    public void cancellingOrClosingTheSignerAsksThenCancels() throws Exception {
        Future<?> open = open(TBS, PAN, "1");
        enterPin(PIN);
        Websigner signer = await(Websigner.class);
        click(signer, "Cancel");
        // No keeps the signer open; the title bar close then asks the same question.
        assertEquals("Do you want to exit from Web Signer?", answer("No"));
        assertTrue(signer.isShowing());
        close(signer);
        assertEquals("Do you want to exit from Web Signer?", answer("Yes"));
        result(open);
        assertEquals("canceled", page.getFinalStatus());
        assertEquals("", page.getGeneratedSignature());

        open = open(TBS, PAN, "1");
        enterPin(PIN);
        await(Websigner.class);
        // closeUI ends a session whose signer is still showing and reports "closed".
        assertEquals("closed", page.closeUI());
        result(open);
        assertEquals("", page.getGeneratedSignature());
    }

    /**
     * Runs a session as on another system. os.name is read by the signer; it is set once AWT has
     * started, as on the command line it breaks AWT here.
     */
    private static void asOs(String osName, Callable<?> session) throws Exception {
        Toolkit.getDefaultToolkit();
        // The real name is restored in finally, so a failing session does not leave later tests on
        // a false OS name.
        String realName = System.getProperty("os.name");
        System.setProperty("os.name", osName);
        try {
            session.call();
        } finally {
            System.setProperty("os.name", realName);
        }
    }

    @Test
    public void onMacTheMacStoreSigns() throws Exception {
        asOs("Mac OS X", () -> signOnToken(TBS, "1"));
        assertSigned(page.getGeneratedSignature(), TBS.getBytes());
        // The log shows the Mac path was the one taken.
        assertTrue(page.getLogData().indexOf("Loading inside MAC Store") >= 0);
    }

    @Test
    public void onWindowsTheWindowsStoreSigns() throws Exception {
        KeyStore personal = KeyStore.getInstance("PKCS12");
        personal.load(null, null);
        // No policy extension: the class comes from the issuer name.
        long now = System.currentTimeMillis();
        // The issuer name "Class II" is what the page later reports as class "2".
        TestKeys.addKey(personal, "personal", TestKeys.certificate("CN=Test Signer, 2.5.4.5=" + TestKeys.panHash(PAN),
                "CN=Test Class II CA", TestKeys.SIGNING, null, now - TestKeys.DAY, now + TestKeys.DAY));
        File file = File.createTempFile("windows-my", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            personal.store(out, TestKeys.PASSWORD);
        }
        System.setProperty("windows.my.file", file.getPath());
        System.setProperty("windows.my.password", new String(TestKeys.PASSWORD));
        // The provider is removed in finally so later tests do not find it registered.
        Security.addProvider(new SunMSCAPI());
        try {
            asOs("Windows 10", () -> {
                Future<?> open = open(TBS, PAN, "1");
                // No PIN prompt is answered on this path; the session goes straight to choosing.
                click(choose("Test Signer"), "Sign");
                return result(open);
            });
        } finally {
            Security.removeProvider("SunMSCAPI");
        }
        // The loader's last status text stays set, and the loader is hidden once signing ends.
        assertEquals("Initiating Signing request....", find(page.loader, JLabel.class, l -> true).getText());
        assertFalse(page.loader.isShowing());
        assertEquals(personal.getCertificate("personal"), assertSigned(page.getGeneratedSignature(), TBS.getBytes()));
        assertEquals("personal", page.getCertificateAliasName());
        assertEquals("Test Signer", page.getCommonNameOfSigner());
        assertEquals("2", page.getCertificateClass());
    }

    @Test
    public void onWindowsWithoutTheStoreNothingIsListed() throws Exception {
        asOs("Windows 10", () -> result(open(TBS, PAN, "1")));
        JTable table = find(page.websignerResponse.getWebsigner(), JTable.class, t -> true);
        // When the store cannot be opened, the table's only column header carries this message
        // instead of listing rows.
        assertEquals("Windows Store init failed", table.getColumnName(0));
        // On this failure the loader is left showing, so the test hides it itself.
        assertTrue(page.loader.isShowing());
        page.loader.setVisible(false);
        assertEquals("", page.getGeneratedSignature());
    }

    @Test
    public void theStandaloneStartWritesItsSignatureToDSignatureTxt() throws Exception {
        // On systems without drive letters this is a relative folder named "D:"; made records
        // whether this test created it.
        File folder = new File("D:");
        // The folder is deleted afterwards only when this test created it.
        boolean made = folder.mkdir();
        File output = new File(folder, "signature.txt");
        try {
            Future<?> main = inBackground(() -> {
                SignPKCS7.main(new String[0]);
                return null;
            });
            enterPin(PIN);
            click(choose(SIGNER), "Sign");
            result(main);
            // main with no arguments signs the bytes of "test" and writes the Base64 signature to
            // that file.
            X509Certificate certificate = assertSigned(new String(Files.readAllBytes(output.toPath())), "test".getBytes());
            assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=" + SIGNER));
        } finally {
            output.delete();
            if (made) {
                folder.delete();
            }
        }
    }

    @Test
    public void theStandaloneSignerShowsForTheDataInE100KBTxt() throws Exception {
        File folder = new File("E:");
        boolean made = folder.mkdir();
        File data = new File(folder, "100KB.txt");
        Files.write(data.toPath(), TBS.getBytes());
        try {
            Websigner.main(new String[0]);
            enterPin(PIN);
            // The first Websigner window is disposed, but main shows a dialog again, so a second
            // one is awaited and disposed too.
            onEdt(await(Websigner.class)::dispose);
            // main shows the dialog once more when its constructor has returned.
            onEdt(await(Websigner.class)::dispose);
        } finally {
            data.delete();
            if (made) {
                folder.delete();
            }
        }
    }

    @Test
    public void openRefusesEmptyDataAndEmptyPan() throws Exception {
        Future<?> open = open("", PAN, "1");
        assertEquals("Input data can't be empty, Please provide valid input data to sign.", answer("OK"));
        result(open);
        assertEquals("canceled", page.getFinalStatus());
        assertEquals("", page.getGeneratedSignature());

        open = open(TBS, "", "1");
        assertEquals("PAN No can't be empty, Please provide valid PAN no to sign.", answer("OK"));
        result(open);
        assertEquals("canceled", page.getFinalStatus());
        assertEquals("", page.getGeneratedSignature());

        // A call made while an earlier call's signer is shown closes that signer.
        Future<?> earlier = open(TBS, PAN, "1");
        enterPin(PIN);
        await(Websigner.class);
        // An empty-data call made while the earlier signer shows ends both calls, so both futures
        // are joined.
        open = open("", PAN, "1");
        assertEquals("Input data can't be empty, Please provide valid input data to sign.", answer("OK"));
        result(open);
        result(earlier);
    }

    @Test
    public void theStoresKeepTheProviderTheirInitLoaded() throws Exception {
        LinuxStore linux = new LinuxStore();
        assertEquals("success", linux.init(PIN.toCharArray(), new StringBuffer()));
        // The provider behind an entry must be the same object that init loaded, not a second
        // instance.
        assertSame(linux.getKeyStoreEntry("signer").getProvider(), linux.getInitProvider());
        MACStore mac = new MACStore();
        assertEquals("success", mac.init(PIN.toCharArray(), new StringBuffer()));
        assertSame(mac.getKeyStoreEntry("signer").getProvider(), mac.getInitProvider());
    }
}
