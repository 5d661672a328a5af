/*
 * Receives true or false when a teleport wait or teleport check ends.
 */
package me.zalrotra.bukkitlinked.api;

public interface BooleanCallback {
    void onCallback(boolean success);
}
