/*
 * Drives the running program against a Python script that prints a port path as its first line and
 * then reports each frame it gets as a line such as got: hello. The tests also expect any line
 * written to the script's stdin to reach the program as device output. Tests run in a fixed order
 * and share one program, one script process and one connection, so the second test relies on the
 * port the first leaves open. Replies arrive on other threads, so checks poll with Program.await.
 */
package space.selvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Talks to the device stand-in in stubs/ through the connect window, as a user does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceTest {
    private static Process device;
    private static String path;
    /**
     * A reader thread fills this list while await reads it on the test thread, so it must be
     * thread-safe.
     */
    private static final List<String> got = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Program.start();
        // The relative path is resolved against the working directory, and the script's stderr
        // goes to the test's own.
        device = new ProcessBuilder("python3", "../../stubs/device.py").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        // The first line is the port path, and reading it before the reader thread starts keeps it
        // out of got.
        path = out.readLine();
        // Drains the rest of stdout into got until the script exits, and an IOException just ends
        // the loop.
        Thread.ofVirtual().start(() -> {
            try {for (String line; (line = out.readLine()) != null; ) {got.add(line);}}
            catch (IOException _) {}
        });
    }

    @AfterAll
    static void stop() throws IOException {
        // connection is still null if no test got as far as connecting.
        if (Main.connection != null) {Main.connection.close();}
        device.destroy();
    }

    private static void connect(String port) throws Exception {
        Program.click(Main.menu.getJMenuBar(), "connect");
        // Connect reads the combo box editor rather than its selection, so the path is typed into
        // the editor.
        Program.edt(() -> Program.find(Main.menu.connectFrame.getContentPane(), JComboBox.class, null).getEditor().setItem(port));
        Program.click(Main.menu.connectFrame.getContentPane(), "connect");
    }

    private static void type(String text) throws Exception {
        Program.edt(() -> Program.find(Main.menu.getContentPane(), JTextField.class, null).setText(text));
        Program.click(Main.menu.getContentPane(), "send");
    }

    private static void fromDevice(String line) throws IOException {
        Writer in = device.outputWriter();
        in.write(line + "\n");
        in.flush();
    }

    @Test
    @Order(1)
    void sentTextIsAcknowledgedAndDeviceValuesAreKept() throws Exception {
        // With nothing connected, the text must not enter the sender's queue, and an error window
        // must show the fixed message.
        Program.edt(() -> {
            type("hello");
            assertFalse(Main.sender.messages.contains("hello"));
        });
        assertEquals("未连接", Program.takeError());

        // A path that does not exist must fail with an error that names it.
        connect("/dev/nosuch");
        assertTrue(Program.takeError().contains("/dev/nosuch"));
        connect(path);
        assertTrue(Main.connection.isOpen());
        SerialPortConnection first = Main.connection;
        // Connecting a second time must close the earlier connection and open a new one.
        connect(path);
        assertTrue(!first.isOpen() && Main.connection.isOpen());

        type("hello");
        // The save must end up holding hello with an empty value once the script has seen the
        // frame.
        Program.await(() -> got.contains("got: hello") && "".equals(Program.saved().get("hello")), "hello acknowledged");
        // After the acknowledgement, resending stops and the queue empties.
        Program.await(() -> Main.sender.messages.isEmpty(), "resending to stop");

        // A main.speed line from the device lands under main and is written to the save file as a
        // quoted string.
        fromDevice("main.speed=5");
        Program.await(() -> "5".equals(Program.saved().get("speed")), "speed from the device");
        Program.await(() -> {
            try {return Files.readString(Main.file.toPath()).contains("speed: '5'");}
            catch (IOException _) {return false;}
        }, "speed in the save");
    }

    @Test
    @Order(2)
    void sendLeavesOutExcludedKeysAndReceiveAsksTheDevice() throws Exception {
        // local is listed in Main.exclude, so /send must skip local.x while it still sends rate=7.
        fromDevice("main.local.x=1");
        fromDevice("main.rate=7");
        Program.await(() -> "7".equals(Program.saved().get("rate")), "values from the device");
        Main.execute("send");
        Main.execute("receive");
        Program.await(() -> got.contains("got: rate=7") && got.contains("got: receive"), "send and receive");
        Program.await(() -> Main.sender.messages.isEmpty(), "acknowledgements");
        assertTrue(got.stream().noneMatch(line -> line.startsWith("got: local")));
    }
}
