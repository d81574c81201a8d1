package space.selvaren.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * The error window. Each error gets its own window, which shows the message it was given.
 */
public class Err extends JFrame {
    private final JTextArea message = new JTextArea(3, 30);

    public Err() {
        setTitle("error");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        message.setEditable(false);
        message.setLineWrap(true);
        getContentPane().add(message, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    /** Opens an error window with the message. */
    public static void show(String message) {
        Err err = new Err();
        err.setMessage(message);
        err.setVisible(true);
    }
}
