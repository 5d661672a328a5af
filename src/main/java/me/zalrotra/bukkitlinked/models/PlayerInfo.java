/*
 * Holds one player's state as shared between servers: identity, home server, address, online and
 * op flags, two millisecond timestamps and a block position. One public constructor reads a live
 * Player, which gives an online record stamped now with lastOnline at zero. The other takes every
 * value explicitly. updatedAt acts as the version stamp that LocalCache compares between servers:
 * setOffline, setOnline, setOp and heartbeat refresh it, while setLocation and onQuit leave it
 * unchanged. clone goes through a private copy constructor, and since every field is a primitive,
 * a String or a UUID, the copy shares no mutable state with the original.
 */
package me.zalrotra.bukkitlinked.models;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerInfo {

    private final UUID playerUUID;
    private final String playerName;
    private final String serverName;
    private final String hostAddress;
    private boolean isOnline;
    private boolean isOp;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis.
     */
    private long updatedAt;
    /**
     * Stays zero until onQuit runs on this object.
     */
    private long lastOnline;
    private int x;
    private int y;
    private int z;
    private String world;

    public PlayerInfo(Player player, String serverName) {
        this.playerUUID = player.getUniqueId();
        this.playerName = player.getName();
        this.hostAddress = player.getAddress().getAddress().getHostAddress();
        this.serverName = serverName;
        this.isOnline = true;
        this.isOp = player.isOp();
        this.updatedAt = System.currentTimeMillis();

        // Location
        this.world = player.getWorld().getName();
        Location loc = player.getLocation();
        // Block coordinates are floored, so an x of -0.5 is stored as -1.
        this.x = loc.getBlockX();
        this.y = loc.getBlockY();
        this.z = loc.getBlockZ();
    }

    /**
     * UUID.fromString throws IllegalArgumentException when playerUUID is not a valid UUID string.
     */
    public PlayerInfo(String serverName, String playerUUID, String playerName, String hostAddress, long updatedAt, long lastOnline, boolean isOnline, boolean isOp, String world, int x, int y, int z) throws IllegalArgumentException {
        this.serverName = serverName;
        this.playerUUID = UUID.fromString(playerUUID);
        this.playerName = playerName;
        this.hostAddress = hostAddress;
        this.updatedAt = updatedAt;
        this.lastOnline = lastOnline;
        this.isOnline = isOnline;
        this.isOp = isOp;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Overrides Object.clone by calling the copy constructor, so the class does not need to
     * implement Cloneable.
     */
    @Override
    protected PlayerInfo clone() {
        return new PlayerInfo(this);
    }

    private PlayerInfo(PlayerInfo pi) {
        this.serverName = pi.serverName;
        this.playerUUID = pi.playerUUID;
        this.playerName = pi.playerName;
        this.hostAddress = pi.hostAddress;

        /* FIELD THAT CAN BE CHANGED */
        this.isOnline = pi.isOnline;
        this.lastOnline = pi.lastOnline;
        this.updatedAt = pi.updatedAt;
        this.isOp = pi.isOp;
        this.world = pi.world;
        this.x = pi.x;
        this.y = pi.y;
        this.z = pi.z;
        /* * * * * * * * * * * * * * */
    }

    protected void setOffline() {
        this.isOnline = false;
        this.updatedAt = System.currentTimeMillis();
    }

    protected void setOnline() {
        this.isOnline = true;
        this.updatedAt = System.currentTimeMillis();
    }

    protected void setOp(boolean isOp) {
        this.isOp = isOp;
        this.updatedAt = System.currentTimeMillis();
    }

    /**
     * Sets only lastOnline. Callers follow it with setOffline to refresh updatedAt.
     */
    public void onQuit() {
        this.lastOnline = System.currentTimeMillis();
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isOffline() {
        return !isOnline;
    }

    public String getPlayerName() {
        return playerName;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getServerName() {
        return serverName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String toString() {
        // Produces a multi-line dump that lists world, x, y and z on one line.
        return String.format("PlayerInfo{\n\tplayerUUID=%s,\n\tplayerName=%s,\n\tserverName=%s,\n\thostAddress=%s,\n\tisOnline=%s,\n\tisOp=%s,\n\tlastOnline=%s,\n\tupdatedAt=%d,\n\tloc=%s, %d, %d, %d\n}",
                playerUUID.toString(), playerName, serverName, hostAddress, isOnline, isOp, lastOnline, updatedAt, world, x, y, z);
    }

    public boolean isOp() {
        return isOp;
    }

    public long getLastOnline() {
        return lastOnline;
    }

    public String getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Leaves updatedAt unchanged, so movement alone never makes this record win a comparison
     * against another server's record.
     */
    public void setLocation(Location loc) {
        world = loc.getWorld().getName();
        x = loc.getBlockX();
        y = loc.getBlockY();
        z = loc.getBlockZ();
    }

    /**
     * Refreshes updatedAt without changing any other field, so the record counts as current.
     */
    public void heartbeat() {
        this.updatedAt = System.currentTimeMillis();
    }
}
