// Stand-in for Paper's server, and the host that runs plug-ins on it: worlds, plug-ins loaded from
// their plugin.yml, players who join, quit, move and ask for tab completion, command lines and a
// scheduler that is ticked by hand. No client connects and nothing is rendered.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(scheduler);
    private final Messenger messenger = new Messenger();
    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    /**
     * The server log: every line that the console is sent or that a player receives. Silent
     * until a run sets it.
     */
    public Consumer<String> console = line -> {
    };

    public final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            console.accept(message);
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    public Server(File folder, String... worldNames) {
        this.folder = folder;
        for (String name : worldNames) {
            worlds.put(name, new World(name));
        }
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml through the loader, then loads and enables its main class with
     * plugins/&lt;name&gt;/ as data folder.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = JavaPlugin.load(this, loader, new File(folder, "plugins"));
        plugins.add(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /**
     * Disables every plug-in, then gives the threads that they started, such as one writing a
     * file, time to end.
     */
    public void stop() throws InterruptedException {
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && !thread.isDaemon() && thread != Thread.currentThread()) {
                thread.join(5000);
            }
        }
    }

    /**
     * The same name always gets the same UUID, as on an offline-mode server.
     */
    public Player join(String name, Location location) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, name, id, location);
        players.put(id, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Player join(String name) {
        return join(name, new Location(worlds.values().iterator().next(), 0, 64, 0));
    }

    /**
     * The default completions are the names of this server's players that begin with the last
     * word, all of them after a space; TabCompleteEvent's list is the answer.
     */
    public List<String> tabComplete(String buffer) {
        String[] words = buffer.split(" ", -1);
        String last = words[words.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player online : getOnlinePlayers()) {
            if (online.getName().toLowerCase().startsWith(last)) {
                names.add(online.getName());
            }
        }
        TabCompleteEvent event = new TabCompleteEvent(buffer, names);
        pluginManager.callEvent(event);
        return event.getCompletions();
    }

    /**
     * Runs a command line without its slash. False when no enabled plug-in has the command; a
     * false from the executor sends the command's usage.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command == null || !pluginManager.isPluginEnabled(plugin)) {
                continue;
            }
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                for (String usage : command.getUsage().replace("<command>", words[0]).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
            return true;
        }
        return false;
    }

    public void tick() {
        scheduler.tick();
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
