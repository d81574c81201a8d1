/*
 * Contract for objects that save and load themselves; save reports success.
 */
package space.selvaren.eventHandler;

public interface IOable {
    boolean save();
    void load();
}
