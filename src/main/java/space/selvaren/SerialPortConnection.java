/*
 * Wraps one jSerialComm port. The constructor opens the port, throwing if that fails, and
 * registers a listener that turns each batch of available bytes into a DataReceivedEvent passed to
 * every registered listener. send() writes text and flushes it, and close() shuts both streams and
 * then the port.
 */
package space.selvaren;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import space.selvaren.event.DataReceivedEvent;

public class SerialPortConnection implements Closeable {
    public final SerialPort serialPort;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    public SerialPortConnection(SerialPort serialPort) {
        this.serialPort = serialPort;
        if (!serialPort.openPort()) {throw new RuntimeException("无法打开串口！");}
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();
        serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;}
            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    try {
                        // The buffer is sized to the bytes available when the callback runs, and
                        // numRead limits decoding to what read actually returned.
                        byte[] buffer = new byte[serialPort.bytesAvailable()];
                        int numRead = inputStream.read(buffer);
                        String received = new String(buffer, 0, numRead);
                        DataReceivedEvent e = new DataReceivedEvent(SerialPortConnection.this, received);
                        e.call();
                    } catch (IOException _) {}
                }
            }
        });
    }
    public void send(String input) throws IOException {
        // Text is encoded with the platform default charset, which also decodes received bytes.
        outputStream.write(input.getBytes());
        outputStream.flush();
    }
    @Override
    public void close() throws IOException {
        inputStream.close();
        outputStream.close();
        // The streams are closed before the port, and a port that fails to close throws.
        if (!serialPort.closePort()) {throw new RuntimeException("串口未关闭！");}
    }

    public boolean isOpen() {
        return serialPort.isOpen();
    }
}
