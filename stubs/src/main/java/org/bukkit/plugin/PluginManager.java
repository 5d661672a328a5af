// Stand-in for Paper's org.bukkit.plugin.PluginManager: hands each event to the @EventHandler
// methods for exactly that event type, lowest priority first and MONITOR last, and enables and
// disables plug-ins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();
    private final BukkitScheduler scheduler;

    public PluginManager(BukkitScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Accepts a plug-in that is not enabled, where Bukkit throws IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, while Bukkit also finds the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /**
     * As on a real server, a handler's exception is logged and the other handlers still run.
     */
    public void callEvent(Event event) {
        // No thread check: Bukkit throws when a synchronous event is fired off the main thread.
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0] != event.getClass()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (enabled.add(plugin)) {
            plugin.onEnable();
        }
    }

    /**
     * Calls onDisable once, then drops the plug-in's listeners and tasks.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        plugin.onDisable();
        handlers.removeIf(handler -> handler.plugin() == plugin);
        scheduler.cancelTasks(plugin);
    }

    public boolean isPluginEnabled(JavaPlugin plugin) {
        return enabled.contains(plugin);
    }
}
