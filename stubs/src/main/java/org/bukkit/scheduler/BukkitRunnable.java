// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        // Unlike Paper, scheduling twice is not rejected.
        return plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
