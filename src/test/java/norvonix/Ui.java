package norvonix;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's windows from a test, as a person would: waits for a window to show, fills
 * its fields and clicks its buttons on the event thread.
 */
public final class Ui {

    private static final long TIMEOUT_MS = 30000;
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private Ui() {
    }

    /** Runs a call that blocks on modal windows (open, a Websigner) beside the test. */
    public static <T> Future<T> inBackground(Callable<T> call) {
        return BACKGROUND.submit(call);
    }

    public static <T> T result(Future<T> call) throws Exception {
        return call.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Waits for a showing window of this type. */
    public static <W extends Window> W await(Class<W> type) throws InterruptedException {
        return await(type, w -> true);
    }

    public static <W extends Window> W await(Class<W> type, Predicate<W> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && condition.test(type.cast(window))) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " showed");
        return null;
    }

    /** Waits for a message box, presses its button and returns its message. */
    public static String answer(String button) throws Exception {
        JDialog box = await(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null);
        String message = String.valueOf(find(box, JOptionPane.class, p -> true).getMessage());
        click(box, button);
        return message;
    }

    /** Clicks the button with this text; what the click opens may block, so this does not wait for it. */
    public static void click(Container root, String text) throws Exception {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        if (button == null) {
            fail("no button " + text);
        }
        SwingUtilities.invokeLater(button::doClick);
        // Runs once the click has been handled or has opened a modal window.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Closes a window as its title bar's close button would. */
    public static void close(Window window) throws Exception {
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> { });
    }

    public static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    public static <C extends Component> C find(Component root, Class<C> type, Predicate<C> condition) {
        if (type.isInstance(root) && condition.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                C found = find(child, type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
