package space.selvaren.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import com.fazecast.jSerialComm.SerialPort;

import space.selvaren.Main;

/**
 * The window that picks a port. The list holds the ports jSerialComm finds, and a path can be
 * typed too, since pseudo-terminals are not listed but open by path.
 */
public class Connect extends JFrame {
    private final JComboBox<String> ports = new JComboBox<>();

    public Connect() {
        setTitle("connect");
        ports.setEditable(true);
        ports.setPreferredSize(new Dimension(300, 30));
        JButton connect = new JButton("connect");
        connect.addActionListener(e -> connect());
        getContentPane().add(ports, BorderLayout.CENTER);
        getContentPane().add(connect, BorderLayout.EAST);
        pack();
        setLocationRelativeTo(null);
    }

    public void load() {
        ports.removeAllItems();
        for (SerialPort port : SerialPort.getCommPorts()) {
            ports.addItem(port.getSystemPortPath());
        }
    }

    /**
     * Opens the chosen port through Main.connect and closes the window. Any failure shows the
     * error window and leaves this one open.
     */
    private void connect() {
        try {
            Main.connect(SerialPort.getCommPort((String) ports.getEditor().getItem()));
            setVisible(false);
        } catch (Exception e) {
            Err.show(e.getMessage());
        }
    }
}
