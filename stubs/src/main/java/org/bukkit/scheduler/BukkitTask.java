// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: a scheduled task, which no longer runs once
// cancelled.
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    final JavaPlugin plugin;
    final Consumer<BukkitTask> body;
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(JavaPlugin plugin, Consumer<BukkitTask> body, long nextRun, long period) {
        this.plugin = plugin;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
