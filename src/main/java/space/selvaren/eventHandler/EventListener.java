/*
 * Base for listeners, which receive every event passed to Event.call.
 */
package space.selvaren.eventHandler;

public abstract class EventListener implements java.util.EventListener {
    protected abstract void onEventOccurred(Event event);
}
