package space.selvaren.ui;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import space.selvaren.Main;
import space.selvaren.eventHandler.IOable;

/**
 * The window for config.yml: load() shows the file, save() writes the edited text back to it and
 * to Main.configConfig.
 */
public class Config extends JFrame implements IOable {
    private final JTextArea textArea = new JTextArea(16, 40);

    public Config() {
        setTitle("config");
        JButton save = new JButton("save");
        save.addActionListener(e -> save());
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getContentPane().add(save, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    @Override
    public void load() {
        try {
            textArea.setText(Files.readString(Main.configFile.toPath()));
        } catch (IOException e) {
            Err.show(e.getMessage());
        }
    }

    /**
     * Text that is not a YAML map is refused, and config.yml and Main.configConfig stay as they
     * were.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean save() {
        String text = textArea.getText();
        try {
            if (!(Main.yaml.load(text) instanceof Map map)) {throw new IllegalArgumentException("config.yml must be a map");}
            Files.writeString(Main.configFile.toPath(), text);
            Main.configConfig = map;
            return true;
        } catch (IOException | RuntimeException e) {
            Err.show(e.getMessage());
            return false;
        }
    }
}
