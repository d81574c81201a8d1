/*
 * Contract for marking something failed and asking whether it succeeded.
 */
package space.selvaren.eventHandler;

public interface Failable {
    void failed();
    boolean success();
}
