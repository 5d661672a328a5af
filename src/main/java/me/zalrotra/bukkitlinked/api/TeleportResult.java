/*
 * Values the teleport methods return to say that a teleport began, or why it did not.
 */
package me.zalrotra.bukkitlinked.api;

public enum TeleportResult {
    TELEPORT_STARTED,
    PLAYER_NOT_FOUND,
    PLAYER_NOT_ONLINE,
    TELEPORT_START_TO_LAST_LOCATION,
    WORLD_NOT_FOUND
}
