/*
 * Public-field holder of a player name and a destination server name.
 */
package me.zalrotra.bukkitlinked.models;

public class RequestServerConnect {
    public String playerName;
    public String toServer;
}
