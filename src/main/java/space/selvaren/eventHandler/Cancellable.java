/*
 * Contract for events that can be marked cancelled and checked later.
 */
package space.selvaren.eventHandler;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancelled);
}
