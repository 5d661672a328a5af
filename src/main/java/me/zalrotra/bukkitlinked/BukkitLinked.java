/*
 * Starts the plugin: reads the config, loads a LocalCache backed by players.json, opens the
 * outgoing "BungeeCord" channel, registers three listeners and an op-only command, and then
 * refreshes the cache on a timer. onEnable depends on its order. The config is read before the
 * cache is built, and the cache is built before the listeners and the command that use it. The api
 * field is set only after the command executor is registered, which works because the executor
 * reads the field when a command runs. A repeating task hands the online players to the cache
 * every 20 ticks. onDisable stops the cache only if it was created.
 */
package me.zalrotra.bukkitlinked;

import java.io.File;
import java.util.HashMap;

import me.zalrotra.bukkitlinked.api.BukkitLinkedAPI;
import me.zalrotra.bukkitlinked.listeners.MessageListener;
import me.zalrotra.bukkitlinked.listeners.PlayerListener;
import me.zalrotra.bukkitlinked.listeners.UsernameAutoCompleter;
import me.zalrotra.bukkitlinked.models.LocalCache;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageSender;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public class BukkitLinked extends JavaPlugin {
    private LocalCache cache;
    private Config config;

    private BukkitLinkedAPI api;

    /**
     * Stays null until onEnable runs, so getInstance returns null before then.
     */
    private static BukkitLinked instance = null;
    public static BukkitLinked getInstance() {
        return instance;
    }

    public void onEnable() {
        instance = this;

        // Writes the bundled config.yml only if none exists, so getConfig has server-name and
        // pending-teleport-timeout to read.
        saveDefaultConfig();

        config = new Config(this.getConfig());

        // With replace set to false, the bundled players.json is copied only when the file is
        // missing, so existing player data is kept.
        saveResource("players.json", false);

        File playersFile = new File(this.getDataFolder(), "players.json");
        if (!playersFile.exists()) {
            this.getLogger().severe("Could not find players.json. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        MessageSender messageSender = new MessageSender(this);
        // One MessageSender is shared by the cache, MessageListener and the API, so all outgoing
        // plugin messages go through the same object.
        cache = new LocalCache(this, messageSender, playersFile, config);

        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        getServer().getPluginManager().registerEvents(new PlayerListener(cache, this.getLogger()), this);
        getServer().getPluginManager().registerEvents(new MessageListener(cache, config, messageSender), this);
        getServer().getPluginManager().registerEvents(new UsernameAutoCompleter(this), this);

        getCommand("bukkitlinked").setExecutor(new CommandExecutor() {
            @Override
            public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {

                if (!sender.isOp()) {
                    return true; // non-ops get no reply and no usage message
                }

                // label is the name the sender typed, so any other alias reaches the final return
                // true and gets no output.
                if (label.equalsIgnoreCase("bukkitlinked")) {
                    if (args.length == 0) {
                        sender.sendMessage("Last updated at " + cache.getLastUpdatedAt());
                        sender.sendMessage("/bukkitlinked - show  info");
                        sender.sendMessage("/bukkitlinked info <player> - show player info");
                        sender.sendMessage("/bukkitlinked online - show online players");
                        return true;
                    } else if (args.length == 1) {
                        // "online" and "all" give the same listing.
                        if (args[0].equalsIgnoreCase("online") || args[0].equalsIgnoreCase("all")) {

                            // Groups players by server name. Each value is a comma-separated list
                            // of names with a trailing ", ". For example, A and B on lobby give
                            // "lobby: A, B, ".
                            HashMap<String, String> serverAndPlayer = new HashMap<>();

                            api.getOnlinePlayersInfo().forEach(playerInfo -> {
                                String players = "";
                                if (serverAndPlayer.containsKey(playerInfo.getServerName())) {
                                    players = serverAndPlayer.get(playerInfo.getServerName());
                                }
                                players += playerInfo.getPlayerName() + ", ";
                                serverAndPlayer.put(playerInfo.getServerName(), players);
                            });

                            // HashMap iteration order is unspecified, so the order in which
                            // servers are listed can vary.
                            serverAndPlayer.forEach((k, v) -> {
                                sender.sendMessage(k + ": " + v + "\n");
                            });
                            return true;
                        }
                    } else if (args.length == 2) {
                        if (args[0].equalsIgnoreCase("info")) {
                            // The lookup goes through the cache by name, which is why the reply
                            // asks for the exact player name.
                            PlayerInfo fetched = api.getPlayerInfo(args[1]);
                            if (fetched != null) {
                                sender.sendMessage(fetched.toString());
                            } else {
                                sender.sendMessage("Could not find " + args[1] + ". " +
                                        "Type Exact player name. Ex: player name is PlayerOne, /bukkitlinked info PlayerOne");
                            }
                            return true;
                        }
                    }
                    // Any other arguments end here, and returning false makes Bukkit send the
                    // command's usage text.
                    return false;
                }
                return true;
            }
        });

        // Built last, after the executor that reads it, so api must not be used from onEnable
        // before this line.
        api = new BukkitLinkedAPI(this, messageSender, config, cache);

        // Runs first at the next tick and then every 20 ticks, which is about once a second at 20
        // TPS.
        new BukkitRunnable() {
            @Override
            public void run() {
                cache.updateLocalCacheAndBroadcast(getServer().getOnlinePlayers());
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before building the cache.
        if (cache != null) {
            cache.stop();
        }
    }

    /**
     * Returns null until onEnable reaches the API construction, or if onEnable stopped early.
     */
    public BukkitLinkedAPI getApi() {
        return this.api;
    }
}
