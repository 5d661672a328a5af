/*
 * Forwards player join, quit and move events to the shared LocalCache so that it can keep its
 * per-player state current.
 */
package me.zalrotra.bukkitlinked.listeners;

import java.util.logging.Logger;

import me.zalrotra.bukkitlinked.models.LocalCache;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener extends ListenerBoilerPlate {
    public PlayerListener(LocalCache cache, Logger logger) {
        super(cache, logger);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        getCache().onJoin(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        getCache().onQuit(e.getPlayer());
    }

    /**
     * MONITOR priority runs after all other priorities, so any cancellation is final by then, and
     * the cache only sees moves that actually happen.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        if (e.isCancelled()) return;

        getCache().onMove(e.getPlayer());
    }
}
