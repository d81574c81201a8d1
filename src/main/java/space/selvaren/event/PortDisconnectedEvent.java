/*
 * Event carrying only its source object, with no further data.
 */
package space.selvaren.event;

import space.selvaren.eventHandler.Event;

public class PortDisconnectedEvent extends Event {
    public PortDisconnectedEvent(Object source) {
        super(source);
    }
}
