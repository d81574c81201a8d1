/*
 * Exercises the shared program's menu window. The tests cover the save tree and how selecting
 * nodes fills the input, the log's tx, rx and timestamp filters, its length limit and clear
 * button, logging from two threads, the oscilloscope with its slider, and the toolbar and input
 * opening windows. Components are found once by type, so each must be the first of its kind in the
 * content pane. The tree test replaces the save's main map, and the log test toggles filters back
 * to their defaults when it ends.
 */
package space.selvaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.selvaren.Main;
import space.selvaren.Program;

class MenuTest {
    private static Menu menu;
    private static JTree tree;
    private static JTextField input;
    private static JTextPane log;

    @BeforeAll
    static void start() throws Exception {
        Program.start();
        menu = Main.menu;
        tree = Program.find(menu.getContentPane(), JTree.class, null);
        input = Program.find(menu.getContentPane(), JTextField.class, null);
        log = Program.find(menu.getContentPane(), JTextPane.class, null);
    }

    /**
     * Walks down from the root by child names, and a name that matches no child leaves the walk
     * where it is, so path() with no names gives the root.
     */
    private static TreePath path(String... names) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (String name : names) {
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChildAt(i).toString().equals(name)) {node = (DefaultMutableTreeNode) node.getChildAt(i);}
            }
        }
        return new TreePath(node.getPath());
    }

    @Test
    void treeKeepsOpenNodesAndFillsTheInput() throws Exception {
        Program.edt(() -> {
            // These maps are mutable because main gets a new key between loads.
            Map<String, Object> a = new LinkedHashMap<>(Map.of("b", "1"));
            Map<String, Object> main = new LinkedHashMap<>(Map.of("a", a, "k", ""));
            Main.yamlConfig.put("main", main);
            menu.loadTree();
            // An expanded node must stay expanded when loadTree rebuilds the tree, and the rebuilt
            // root must hold a, k and c.
            tree.expandPath(path("a"));
            main.put("c", "2");
            menu.loadTree();
            assertTrue(tree.isExpanded(path("a")));
            assertEquals(3, ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildCount());

            // A leaf shows key=value and fills the input with its dotted path, a leaf with an
            // empty value shows only its key, and selecting a branch leaves the input as it was.
            tree.setSelectionPath(path("a", "b=1"));
            assertEquals("a.b=1", input.getText());
            tree.setSelectionPath(path("k"));
            assertEquals("k", input.getText());
            tree.setSelectionPath(path("a"));
            assertEquals("k", input.getText());
            main.put("e", new ArrayList<>(List.of("p", "q")));
            menu.loadTree();
            // A list item shows as [index]=value, and feeding the filled input back through
            // received must leave the list unchanged.
            tree.setSelectionPath(path("e", "[1]=q"));
            Main.execute("received " + input.getText());
            assertEquals(List.of("p", "q"), main.get("e"));

            // Collapsing the root forgets its open children, so expanding it again shows a closed.
            tree.collapsePath(path());
            tree.expandPath(path());
            assertFalse(tree.isExpanded(path("a")));
        });
    }

    @Test
    void logFiltersKeepsTheTailAndClears() throws Exception {
        Program.edt(() -> {
            Program.click(menu.getContentPane(), "clear");
            menu.message("sent", true);
            menu.message("got", false);
            // Each line is preceded by a newline and a bracketed timestamp.
            assertTrue(log.getText().matches("(?s)\\n\\[[-0-9_.]+] sent\\n\\[[-0-9_.]+] got"), log.getText());

            // The tx click hides sent lines and the timestamp click drops the stamp, so only got
            // and plain show, and rx then hides received lines.
            Program.click(menu.getContentPane(), "tx");
            Program.click(menu.getContentPane(), "timestamp");
            menu.message("hidden", true);
            menu.message("plain", false);
            assertTrue(log.getText().endsWith("got\nplain"), log.getText());
            Program.click(menu.getContentPane(), "rx");
            menu.message("hidden", false);
            assertFalse(log.getText().contains("hidden"));

            // With rx back on, 1100 characters exceed the limit and the log is cut to 1024.
            Program.click(menu.getContentPane(), "rx");
            menu.message("x".repeat(1100), false);
            assertEquals(1024, log.getDocument().getLength());

            input.setText("typed");
            Main.sender.messages.add("queued");
            // clear also empties the input and the sender's queue.
            Program.click(menu.getContentPane(), "clear");
            assertEquals("", log.getText());
            assertEquals("", input.getText());
            assertTrue(Main.sender.messages.isEmpty());
            // Turns tx and timestamp back on so the other tests see the default log.
            Program.click(menu.getContentPane(), "tx");
            Program.click(menu.getContentPane(), "timestamp");
        });
    }

    @Test
    void logTakesSentAndReceivedLinesAtOnce() {
        // Two threads log 3000 lines each, alternating sent and received, and the test passes if
        // no call throws.
        Runnable lines = () -> {for (int i = 0; i < 3000; i++) {menu.message("line " + i, i % 2 == 0);}};
        CompletableFuture<Void> sender = CompletableFuture.runAsync(lines);
        lines.run();
        sender.join();
    }

    @Test
    void waveDrawsTracesAndTheSliderSetsThePoints() throws Exception {
        OscilloscopePanel panel = menu.oscilloscope();
        // Five samples of three values each must paint some strongly red pixels.
        for (int i = 0; i < 5; i++) {Main.execute("wave 1 2.5 -3");}
        Program.edt(() -> {
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            panel.paint(image.getGraphics());
            int red = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    Color color = new Color(image.getRGB(x, y));
                    if (color.getRed() > 128 && color.getGreen() < 64 && color.getBlue() < 64) {red++;}
                }
            }
            assertTrue(red > 0);
            Program.find(menu.getContentPane(), JSlider.class, null).setValue(1014);
            assertEquals(10, panel.maxPoints);
        });
        // A huge value must still paint, and the preemptive timeout fails the test rather than let
        // it block.
        OscilloscopePanel huge = new OscilloscopePanel();
        huge.setSize(400, 300);
        huge.updateData(new float[] {1e30f});
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> huge.paint(image.getGraphics()));
    }

    @Test
    void toolbarAndInputOpenTheirWindows() throws Exception {
        Program.click(menu.getJMenuBar(), "about");
        assertTrue(menu.aboutFrame.isVisible());
        Program.edt(() -> input.setText("/nosuch"));
        Program.click(menu.getContentPane(), "send");
        // An unknown command shows the fixed error text.
        assertEquals("未知指令", Program.takeError());
        Program.edt(() -> input.setText("/wave 1 x"));
        Program.click(menu.getContentPane(), "send");
        // Wave arguments must parse as floats, and the error names the index and the rejected
        // text.
        assertEquals("[1]: \"x\" not float", Program.takeError());
    }
}
