/*
 * Checks Main's startup state, the received, save and load commands on the shared save, the
 * sender's queue under concurrent adds, and that /stop exits cleanly in a JVM of its own. The
 * first three tests share the one program started by Program.start.
 */
package space.selvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.selvaren.task.Sender;

class MainTest {
    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void startOpensTheSaveAndShowsItsTree() throws Exception {
        assertTrue(new File("saves/default.yml").exists());
        // The exclude list comes from the copy of config.yml.
        assertEquals(List.of("local"), Main.exclude);
        assertTrue(Main.sender.isAlive());
        Program.edt(() -> {
            assertTrue(Main.menu.isVisible());
            assertEquals("menu", Main.menu.getTitle());
            assertEquals("main", Program.find(Main.menu.getContentPane(), JTree.class, null).getModel().getRoot().toString());
        });
    }

    @Test
    void receivedSaveAndLoadKeepTheSave() throws Exception {
        // A queued message equal to the received text is taken off the queue, which is how an
        // acknowledgement ends resending.
        Main.sender.messages.add("a.b=3");
        // The dotted key nests b under a map a, keeps 3 as a string, and rewrites the save file.
        Main.execute("received a.b=3");
        assertFalse(Main.sender.messages.contains("a.b=3"));
        assertEquals(Map.of("b", "3"), Program.saved().get("a"));
        assertTrue(Files.readString(Main.file.toPath()).contains("b: '3'"));

        // After save, a later load must bring back the saved value over the unsaved change.
        Program.saved().put("t", "1");
        Main.execute("save");
        Program.saved().put("t", "2");
        Main.execute("load");
        assertEquals("1", Program.saved().get("t"));

        // Mutable copies are used because received writes into them, and segment 0 indexes the
        // list.
        Program.saved().put("c", new ArrayList<>(List.of(new LinkedHashMap<>(Map.of("d", "x")), "y")));
        Main.execute("received c.0.d=z");
        assertEquals(List.of(Map.of("d", "z"), "y"), Program.saved().get("c"));
    }

    @Test
    void sendQueueTakesMessagesFromTwoThreadsAtOnce() {
        // This Sender is never started, so nothing takes from the queue while two threads add
        // 20000 each and 40000 must remain.
        Queue<String> queue = new Sender().messages;
        Runnable adds = () -> {for (int i = 0; i < 20000; i++) {queue.add("m" + i);}};
        CompletableFuture<Void> other = CompletableFuture.runAsync(adds);
        adds.run();
        other.join();
        assertEquals(40000, queue.size());
    }

    @Test
    void stopEndsTheProgramWithNoPortConnected() throws Exception {
        String java = ProcessHandle.current().info().command().orElseThrow();
        // Runs Program.main in a new JVM on the same classpath, so the exit from /stop cannot end
        // this test run.
        Process stop = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Program.class.getName()).inheritIO().start();
        assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, stop.exitValue());
    }
}
