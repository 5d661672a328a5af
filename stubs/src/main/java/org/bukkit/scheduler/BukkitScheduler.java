// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the thread that calls
// tick(), with delays and periods in ticks (20 to a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskTimer(JavaPlugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(period, 1));
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, self -> task.run(), delay, Math.max(period, 1));
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(plugin, self -> task.run(), delay, 0);
    }

    /**
     * A delay of 0 or 1 both run on the next tick. A task's exception is logged, as on a real
     * server.
     */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (RuntimeException e) {
                Logger.getLogger("Scheduler").log(Level.SEVERE, "Task threw an exception", e);
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    private BukkitTask schedule(JavaPlugin plugin, Consumer<BukkitTask> body, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, body, currentTick + Math.max(delay, 0), period);
        tasks.add(task);
        return task;
    }
}
