/*
 * Public-field record of a server, a target player, a world name and integer block coordinates.
 */
package me.zalrotra.bukkitlinked.models;

public class PendingTeleportationToLocation {
    public String serverName;
    public String targetPlayer;
    public String worldName;
    public int x;
    public int y;
    public int z;
}
