/*
 * Tests the config window against the shared program's config.yml. Text edited and saved there
 * must reach both the file and Main.configConfig. Text that is not a YAML map must open an error
 * window and leave both unchanged.
 */
package space.selvaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.selvaren.Main;
import space.selvaren.Program;

class ConfigTest {
    private static Config config;
    private static JTextArea text;

    @BeforeAll
    static void start() throws Exception {
        Program.start();
        // Uses the menu's own config window, so the test sees the same window the toolbar opens.
        config = Main.menu.configFrame;
        text = Program.find(config.getContentPane(), JTextArea.class, null);
    }

    @Test
    void savedTextIsWrittenAndLoadedAgain() throws Exception {
        Program.click(Main.menu.getJMenuBar(), "config");
        String original = Files.readString(Main.configFile.toPath());
        // Opening the window from the toolbar must load the file's exact text.
        assertEquals(original, text.getText());
        try {
            Program.edt(() -> {
                text.setText(original.replaceFirst("BaudRate: \\d+", "BaudRate: 115200"));
                assertTrue(config.save());
                // Clearing the area before load proves the text comes back from the file.
                text.setText("");
                config.load();
            });
            assertTrue(text.getText().contains("BaudRate: 115200"));
            assertEquals(text.getText(), Files.readString(Main.configFile.toPath()));
            // The value must come back as a number, not as text.
            assertEquals(115200, Main.configConfig.get("BaudRate"));
        } finally {
            // The original file is put back even on failure, since the other tests read it.
            Files.writeString(Main.configFile.toPath(), original);
        }
    }

    @Test
    void textThatIsNotAMapIsRefused() throws Exception {
        String file = Files.readString(Main.configFile.toPath());
        Object settings = Main.configConfig;
        // The first text is not valid YAML and the second parses to a list, which covers both ways
        // save refuses.
        for (String refused : new String[] {"BaudRate: [9600", "- BaudRate"}) {
            Program.edt(() -> {
                text.setText(refused);
                assertFalse(config.save());
            });
            assertNotNull(Program.takeError());
            // Neither the file nor the settings object may change on refusal.
            assertEquals(file, Files.readString(Main.configFile.toPath()));
            assertEquals(settings, Main.configConfig);
        }
    }
}
