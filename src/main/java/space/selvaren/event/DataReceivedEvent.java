/*
 * Event carrying a string of received text; SerialPortConnection fires one for each chunk it
 * reads.
 */
package space.selvaren.event;

import space.selvaren.eventHandler.Event;

public class DataReceivedEvent extends Event {
    public final String received;
    public DataReceivedEvent( Object source, String received) {
        super(source);
        this.received = received;
    }
}
