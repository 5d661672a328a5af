/*
 * JSON payload of a component chat message sent to one player.
 */
package me.zalrotra.bukkitlinked.models;

public class ComponentMessage {
  public String playerUuidOrName;
  public String message;
}
