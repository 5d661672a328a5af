/*
 * Copies server-name and pending-teleport-timeout from the given configuration once, when
 * constructed, so later changes to that configuration are not seen.
 */
package me.zalrotra.bukkitlinked;

import org.bukkit.configuration.file.FileConfiguration;

public class Config {


    private final String serverName;
    private final long pendingTeleportTimeout;

    public Config(FileConfiguration fc) {
        this.serverName = fc.getString("server-name");
        this.pendingTeleportTimeout = fc.getLong("pending-teleport-timeout");
    }

    public String getServerName() {
        return serverName;
    }

    public long getPendingTeleportTimeout() {
        return pendingTeleportTimeout;
    }
}
