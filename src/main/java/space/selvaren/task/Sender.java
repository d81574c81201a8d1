package space.selvaren.task;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import space.selvaren.Main;

public class Sender extends Thread {
    /**
     * The queue is shared with execute(), connect() and Menu, which run on other threads, so it is
     * a concurrent queue.
     */
    public Queue<String> messages = new ConcurrentLinkedQueue<>();

    @Override
    public void run() {
        try {
            while (true) {
                if (!messages.isEmpty()) {
                    String message = messages.poll();
                    // Empty messages are dropped, and so is the null of a queue emptied since the
                    // check.
                    if (message == null || message.isEmpty()) {continue;}
                    // While no port is open, polled messages are dropped.
                    if (Main.connection == null || !Main.connection.isOpen()) {continue;}
                    System.out.println("<<"+message);
                    Main.connection.send("^"+message+"$");
                    Main.menu.message(message, true);
                    // Re-queued after sending, so the message repeats until "received" removes it.
                    messages.add(message);
                }
                //noinspection BusyWait
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // An I/O error or an interrupt ends the thread.
            throw new RuntimeException(e);
        }
    }
}
