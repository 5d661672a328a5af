// Stand-in for Paper's org.bukkit.event.player.PlayerTeleportEvent, holding only the causes.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        PLUGIN
    }
}
