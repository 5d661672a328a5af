/*
 * Same fields as the integer variant, but with double coordinates plus yaw and pitch angles.
 */
package me.zalrotra.bukkitlinked.models;

public class PendingTeleportationToLocationDetailed {
    public String serverName;
    public String targetPlayer;
    public String worldName;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
}
