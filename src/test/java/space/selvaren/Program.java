package space.selvaren;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import space.selvaren.ui.Err;

/**
 * Starts the program once for all tests, through Main.main, in target/test-classes with a copy of
 * config.yml, and finds the components a user would click.
 */
public final class Program {
    private static boolean started;

    public interface Action {void run() throws Exception;}

    public static synchronized void start() throws Exception {
        if (started) {return;}
        File[] saves = new File("saves").listFiles();
        if (saves != null) {for (File save : saves) {save.delete();}}
        Main.main(new String[0]);
        started = true;
    }

    /** The save's main entries. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> saved() {
        return (Map<String, Object>) Main.yamlConfig.get("main");
    }

    /** Runs /stop in a program of its own, with no port connected. */
    public static void main(String[] args) throws Exception {
        Main.execute("stop");
    }

    public static void edt(Action action) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {action.run(); return;}
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {action.run();} catch (Exception e) {failure[0] = e;}
        });
        if (failure[0] != null) {throw failure[0];}
    }

    /** The first component of the type under root whose text is text, or the first of the type when text is null. */
    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton b && b.getText().equals(text))) {return type.cast(child);}
            if (child instanceof Container container) {
                T found = find(container, type, text);
                if (found != null) {return found;}
            }
        }
        return null;
    }

    public static void click(Container root, String text) throws Exception {
        edt(() -> find(root, AbstractButton.class, text).doClick());
    }

    /** The message of the error window on screen, or null; closes every error window. */
    public static String takeError() throws Exception {
        String[] message = new String[1];
        edt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Err err && err.isVisible()) {
                    message[0] = find(err, JTextArea.class, null).getText();
                    err.dispose();
                }
            }
        });
        return message[0];
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {Thread.sleep(50);}
        if (!condition.getAsBoolean()) {throw new AssertionError("timed out waiting for " + what);}
    }
}
