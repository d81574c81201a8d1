/*
 * Collects serial text and extracts frames written as ^...$, which may arrive split over several
 * events; leftover text stays buffered for the next event. A frame starting with '/' runs as a
 * command through Main.execute, and its failures are ignored. Any other frame sets the YAML path
 * before the first '=' to the text after it.
 */
package space.selvaren.task;

import java.io.IOException;

import space.selvaren.Main;
import space.selvaren.event.DataReceivedEvent;
import space.selvaren.eventHandler.Event;
import space.selvaren.eventHandler.EventListener;
import space.selvaren.utils.Yaml;

public class Receiver extends EventListener {
    private final StringBuilder sb = new StringBuilder();
    @Override
    protected void onEventOccurred(Event event) {
        if (!(event instanceof DataReceivedEvent dataReceivedEvent)) {return;}
        sb.append(dataReceivedEvent.received);
        while (true) {
            int end = sb.indexOf("$");
            if (end < 0) {return;}
            // The nearest '^' before the '$' starts the frame, so earlier unmatched text is
            // skipped. For example, the buffer x^a=1$^b gives the frame a=1, leaves ^b, and sets
            // path a to 1.
            int start = sb.lastIndexOf("^", end);
            // A '$' with no '^' before it discards everything up to and including it, and the
            // frames after it are still read.
            if (start < 0) {sb.delete(0, end + 1);continue;}
            String received = sb.toString().substring(start, end + 1);
            sb.delete(0, end + 1);
            received = received.substring(1,received.length() - 1);
            System.out.println(">>"+received);
            Main.menu.message(received, false);
            if (received.startsWith("/")) {
                try {Main.execute(received.substring(1));}
                catch (IOException | IllegalArgumentException _) {}
            } else {
                int equalSign = received.indexOf("=");
                if (equalSign < 0) {equalSign = received.length();}
                String path = received.substring(0,equalSign);
                String value;
                if (equalSign >= received.length()) {value = "";}
                else {value = received.substring(equalSign + 1);}
                Yaml.set(path, value);
            }
        }
    }
}
