package norvonix;

import static norvonix.Ui.answer;
import static norvonix.Ui.inBackground;
import static norvonix.Ui.result;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The applet as the page calls it: open(...), then the getters.
 */
public class SignPKCS7Test {

    @Test
    public void openRefusesEmptyDataAndEmptyPan() throws Exception {
        SignPKCS7 page = new SignPKCS7();
        page.init();

        Future<?> open = inBackground(() -> {
            page.open("u1", "", "ABCDE1234F", "1", false, "", "0", "DSC");
            return null;
        });
        assertEquals("Input data can't be empty, Please provide valid input data to sign.", answer("OK"));
        result(open);
        assertEquals("canceled", page.getFinalStatus());
        assertEquals("", page.getGeneratedSignature());

        open = inBackground(() -> {
            page.open("u2", "data", "", "1", false, "", "0", "DSC");
            return null;
        });
        assertEquals("PAN No can't be empty, Please provide valid PAN no to sign.", answer("OK"));
        result(open);
        assertEquals("canceled", page.getFinalStatus());
        assertEquals("", page.getGeneratedSignature());
    }
}
