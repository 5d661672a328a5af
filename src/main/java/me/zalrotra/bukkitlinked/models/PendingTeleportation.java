/*
 * Public-field record of a player to move, a target player and a target server.
 */
package me.zalrotra.bukkitlinked.models;

public class PendingTeleportation {

    public String fromPlayer;
    public String toPlayer;
    public String toServer;

}
