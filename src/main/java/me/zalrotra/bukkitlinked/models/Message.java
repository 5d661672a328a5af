/*
 * Plain holder with public fields for a player identifier and a message text.
 */
package me.zalrotra.bukkitlinked.models;

public class Message {
    public String playerUuidOrName;
    public String message;

}
