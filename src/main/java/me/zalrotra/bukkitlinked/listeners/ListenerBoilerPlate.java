/*
 * Abstract base for listeners that need the shared LocalCache and a Logger; the fields are private
 * and set once, so subclasses reach them through the getters.
 */
package me.zalrotra.bukkitlinked.listeners;

import java.util.logging.Logger;

import me.zalrotra.bukkitlinked.models.LocalCache;

import org.bukkit.event.Listener;

public abstract class ListenerBoilerPlate implements Listener {
    private final LocalCache cache;
    private final Logger logger;

    public ListenerBoilerPlate(LocalCache cache, Logger logger) {
        this.cache = cache;
        this.logger = logger;
    }

    public LocalCache getCache() {
        return cache;
    }

    public Logger getLogger() {
        return logger;
    }
}
