/*
 * Builds a read-only window holding a fixed description of the terminal's framing, save files and
 * commands, sized to that text and centred on screen.
 */
package space.selvaren.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * The window that the toolbar's "about" opens.
 */
public class About extends JFrame {
    public About() {
        setTitle("about");
        JTextArea text = new JTextArea("""
                A serial port terminal.
                Sends text as ^text$ frames and repeats each until the device answers ^/received text$.
                Values are kept in saves/<name>.yml, settings in config.yml.
                Commands: /load /save /send /received /receive /wave /stop""");
        text.setEditable(false);
        getContentPane().add(text, BorderLayout.CENTER);
        // pack must come after the text area is added so the window takes the text's size, and
        // before centring, which uses that size.
        pack();
        setLocationRelativeTo(null);
    }
}
