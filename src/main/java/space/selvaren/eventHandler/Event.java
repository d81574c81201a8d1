/*
 * Keeps one static list of listeners shared by every event type. call() hands the event to each
 * listener in the order they were added, and each listener picks out the types it wants.
 */
package space.selvaren.eventHandler;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public abstract class Event extends EventObject {
    protected static final List<EventListener> listeners = new ArrayList<>();
    public Event(Object source) {
        super(source);
    }
    public static void addEventListener(EventListener eventListener) {listeners.add(eventListener);}
    public static void removeEventListener(EventListener eventListener) {listeners.remove(eventListener);}
    public void call() {
        for (EventListener eventListener : listeners) {
            eventListener.onEventOccurred(this);
        }
    }
}
