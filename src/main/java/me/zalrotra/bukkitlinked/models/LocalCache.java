/*
 * Keeps this server's record of every known player, fed by local join, quit and move events and by
 * records received from other servers, and sends local changes out through the message sender.
 * Records live in three maps, keyed by UUID, exact name and lowercased name, and put keeps all
 * three pointing at the same object. Each change queues a cloned snapshot of all records to a
 * background save thread that writes them to the file, and load reads that file back at startup.
 * Teleports waiting for a player to arrive are kept by player name, applied in onJoin and dropped
 * after a scheduled timeout.
 */
package me.zalrotra.bukkitlinked.models;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import me.zalrotra.bukkitlinked.BukkitLinked;
import me.zalrotra.bukkitlinked.Config;
import me.zalrotra.bukkitlinked.api.BooleanCallback;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageSender;
import me.zalrotra.bukkitlinked.threads.PlayerInfoSaveRunnable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Warning;
import org.bukkit.entity.Player;

public class LocalCache {

    /**
     * The three lookup maps share the same PlayerInfo objects, so a change made through one lookup
     * is seen by the other two.
     */
    private final HashMap<UUID, PlayerInfo> playerInfoUUIDHashMap;
    private final HashMap<String, PlayerInfo> playerInfoStringHashMap;
    private final HashMap<String, PlayerInfo> playerInfoLowercaseStringHashMap;
    /**
     * Maps a player's name to the name of the player they should be sent to when they join here.
     */
    private final HashMap<String, String> pendingPlayerTeleportationMap;
    /**
     * Maps a player's name to the location they should be sent to when they join here.
     */
    private final HashMap<String, Location> pendingLocationTeleportationMap;
    private final File file;
    private final String serverName;
    private final BukkitLinked pl;
    private final Thread saveThread;
    private final PlayerInfoSaveRunnable saveRunnable;
    /**
     * Unbounded, so offering a snapshot never blocks the caller.
     */
    private final LinkedBlockingQueue<PlayerInfo[]> saveQueue;
    private final MessageSender messageSender;
    /**
     * Passed to runTaskLater as its delay, so it counts server ticks.
     */
    private final long pendingTeleportTimeout;
    /**
     * Stays LocalDateTime.MIN until the first record from another server is accepted.
     */
    private LocalDateTime lastUpdatedAt;

    public LocalCache(BukkitLinked pl, MessageSender messageSender, File file, Config config) {
        playerInfoUUIDHashMap = new HashMap<>();
        playerInfoStringHashMap = new HashMap<>();
        playerInfoLowercaseStringHashMap = new HashMap<>();
        pendingPlayerTeleportationMap = new HashMap<>();
        pendingLocationTeleportationMap = new HashMap<>();
        lastUpdatedAt = LocalDateTime.MIN;

        this.pl = pl;
        this.messageSender = messageSender;
        this.serverName = config.getServerName();
        this.pendingTeleportTimeout = config.getPendingTeleportTimeout();
        this.file = file;

        // The save thread is started before load and the join loop, because onJoin queues
        // snapshots for it.
        this.saveQueue = new LinkedBlockingQueue<>();
        this.saveRunnable = new PlayerInfoSaveRunnable(file, saveQueue, true);
        this.saveThread = new Thread(saveRunnable);
        this.saveThread.start();

        load();

        // Players who are already online but absent from the saved file get a fresh record, which
        // is then saved and broadcast.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if(hasPlayerInfo(p.getUniqueId())) {
                // This cache should already contain information about this player
                continue;
            }
            onJoin(p);
        }
    }

    /**
     * If two names differ only by case, the lowercase map keeps whichever record was put last.
     */
    private void put(PlayerInfo p) {
        playerInfoUUIDHashMap.put(p.getPlayerUUID(), p);
        playerInfoStringHashMap.put(p.getPlayerName(), p);
        playerInfoLowercaseStringHashMap.put(p.getPlayerName().toLowerCase(), p);
    }

    /**
     * An online record that is already cached is kept, so its location from onMove survives, and
     * heartbeat stamps it as fresh. An offline or missing record is rebuilt from the live Player.
     */
    public void updateLocalCacheAndBroadcast(Collection<? extends Player> players) {
        final ArrayList<PlayerInfo> broadcastList = new ArrayList<>();
        for (Player p : players) {
            PlayerInfo info;
            if(playerInfoUUIDHashMap.containsKey(p.getUniqueId())) {
                info = playerInfoUUIDHashMap.get(p.getUniqueId());
                if(!info.isOnline()) {
                    info = new PlayerInfo(p, serverName);
                    put(info);
                }
            } else {
                info = new PlayerInfo(p, serverName);
                put(info);
            }
            info.heartbeat();
            broadcastList.add(info);
            // Records are sent in batches of ten. With 25 players this sends 10, then 10, and the
            // last call sends 5. With 20 players the last call sends an empty list.
            if(broadcastList.size() >= 10) {
                broadcast(broadcastList);
                broadcastList.clear();
            }
        }
        broadcast(broadcastList);

        saveAsynchronously();
    }

    /**
     * The new record replaces any cached one, including one received from another server, and it
     * is saved and broadcast before any pending teleport is handled.
     */
    public void onJoin(Player p) {
        PlayerInfo info = new PlayerInfo(p, serverName);

        // player joined
        put(info);
        saveAsynchronously();
        broadcast(info);

        // A pending teleport to a player takes priority over a pending teleport to a location.
        // Each entry is removed once it is used.
        if (pendingPlayerTeleportationMap.containsKey(p.getName())) {
            final String to = pendingPlayerTeleportationMap.get(p.getName());
            pendingPlayerTeleportationMap.remove(p.getName());

            // The target's position comes from the live player if they are on this server,
            // otherwise from their cached block coordinates and world name. If neither source has
            // the target, toLocation is passed on as null.
            Player toPlayer = Bukkit.getPlayerExact(to);
            Location toLocation = null;
            if (toPlayer != null) {
                toLocation = toPlayer.getLocation();
            } else if (hasPlayerInfo(to)) {
                PlayerInfo toInfo = getPlayerInfo(to);
                toLocation = new Location(Bukkit.getWorld(toInfo.getWorld()), toInfo.getX(), toInfo.getY(), toInfo.getZ());
            }
            pl.getApi().ensureLocalTeleport(p, toLocation, 600L, new BooleanCallback() {
                @Override
                public void onCallback(boolean result) {
                    if (!result) {
                        p.sendMessage("오류가 발생했습니다. 관리자에게 문의해주세요.");
                        pl.getLogger().severe("Could not teleport user " + p.getName() + " to " + to);
                    }
                }
            });
        } else if (pendingLocationTeleportationMap.containsKey(p.getName())) {
            final Location toLocation = pendingLocationTeleportationMap.get(p.getName());
            pendingLocationTeleportationMap.remove(p.getName());

            pl.getApi().ensureLocalTeleport(p, toLocation, 600L, new BooleanCallback() {
                @Override
                public void onCallback(boolean result) {
                    if (!result) {
                        p.sendMessage("오류가 발생했습니다. 관리자에게 문의해주세요.");
                        pl.getLogger().severe("Could not teleport user " + p.getName() + " to " + toLocation.toString());
                    }
                }
            });
        }
    }

    /**
     * The record is rebuilt from the live Player rather than taken from the cache. onQuit stamps
     * lastOnline, and setOffline refreshes updatedAt so other servers treat this record as the
     * newest one.
     */
    public void onQuit(Player p) {
        PlayerInfo info = new PlayerInfo(p, serverName);

        // player quitted
        info.onQuit();
        info.setOffline();
        put(info);
        saveAsynchronously();
        broadcast(info);
    }

    public void onMove(Player player) {
        PlayerInfo info = getPlayerInfo(player.getUniqueId());
        if(info == null) {
            return;
        }
        info.setLocation(player.getLocation());
    }

    public void receivePlayerInfoFromOtherServer(PlayerInfo remote) {
        // when this is called, remote will be deserialized PlayerInfo object from another server.
        if (pl.getServer().getPlayer(remote.getPlayerUUID()) != null) {
            return;
        }

        if(hasPlayerInfo(remote.getPlayerUUID())) {
            PlayerInfo local = getPlayerInfo(remote.getPlayerUUID());
            // For example, local 1000 and remote 1500 give -500, so the remote record is accepted.
            // Equal stamps keep the local record.
            long delayed = local.getUpdatedAt() - remote.getUpdatedAt();
            if(delayed >= 0) {
                // local is at least as recent as remote. ignore decoded info from remote.
                return;
            }
        }

        lastUpdatedAt = LocalDateTime.now();
        put(remote);
        saveAsynchronously();
    }

    /**
     * An offline record whose player is actually on this server is switched to online, which also
     * refreshes its updatedAt. The cached object itself is returned, not a copy.
     */
    public PlayerInfo getPlayerInfo(UUID playerUUID) {
        PlayerInfo info = playerInfoUUIDHashMap.get(playerUUID);
        if(info != null && info.isOffline() && pl.getServer().getPlayer(playerUUID) != null) {
            info.setOnline();
        }
        return playerInfoUUIDHashMap.get(playerUUID);
    }

    /**
     * The exact-case name is tried first, then the lowercased name, so "Steve" can find a record
     * stored as "steve".
     */
    public PlayerInfo getPlayerInfo(String playerName) {
        PlayerInfo info = playerInfoStringHashMap.get(playerName);
        if(info == null) {
            info = playerInfoLowercaseStringHashMap.get(playerName.toLowerCase());
        }
        if(info != null && info.isOffline() && pl.getServer().getPlayer(info.getPlayerUUID()) != null) {
            info.setOnline();
        }
        return info;
    }

    public boolean hasPlayerInfo(UUID playerUUID) {
        return playerInfoUUIDHashMap.containsKey(playerUUID);
    }

    public boolean hasPlayerInfo(String playerName) {
        return playerInfoStringHashMap.containsKey(playerName) || playerInfoLowercaseStringHashMap.containsKey(playerName.toLowerCase());
    }

    /**
     * The list holds the cached objects themselves. Unlike getPlayerInfo, it does not correct the
     * online flags.
     */
    public List<PlayerInfo> getOnlinePlayersInfo() {
        List<PlayerInfo> onlineInfos = new ArrayList<>();
        for(PlayerInfo info : playerInfoUUIDHashMap.values()){
            if(info.isOnline()) {
                onlineInfos.add(info);
            }
        }
        return onlineInfos;
    }

    // Concurrency
    public final PlayerInfo[] cloneCurrentPlayerInfos() {
        // clone current states.
        // why?
        // if player quits, states may be modified while saving validation method is operating.
        final Collection<PlayerInfo> infos = this.playerInfoUUIDHashMap.values();
        PlayerInfo[] finalizedPis = new PlayerInfo[infos.size()];

        int index = 0;
        for(PlayerInfo info : infos) {
            // Each clone is made on the calling thread, so the array holds no link to the maps
            // once it is handed to the save thread.
            finalizedPis[index++] = info.clone();
        }
        return finalizedPis;
    }

    /**
     * A missing or empty file leaves the cache empty. Records saved as online whose player is not
     * on this server are marked offline, which refreshes their updatedAt.
     */
    private void load() {
        BufferedReader reader = null;
        try {
            if(file.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                // Gson throws a runtime exception on malformed JSON, and nothing here catches it,
                // so it leaves load and the constructor.
                PlayerInfo[] data = new Gson().fromJson(reader, PlayerInfo[].class);
                // An empty file reads as null.
                if(data == null) {
                    return;
                }

                for (PlayerInfo info : data) {
                    if(info.isOnline() && Bukkit.getPlayer(info.getPlayerUUID()) == null) {
                        info.setOffline();
                    }
                    // The three maps are filled the same way put fills them.
                    playerInfoUUIDHashMap.put(info.getPlayerUUID(), info);
                    playerInfoStringHashMap.put(info.getPlayerName(), info);
                    playerInfoLowercaseStringHashMap.put(info.getPlayerName().toLowerCase(), info);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every call queues a full copy of all records, not only the changed one.
     */
    public void saveAsynchronously() {
        PlayerInfo[] pis = cloneCurrentPlayerInfos();
        saveQueue.offer(pis);
    }

    /**
     * The final snapshot is queued after prepareToStop, so the save thread writes it and then
     * ends, whether it is waiting for a snapshot or busy writing one.
     */
    @Warning(reason = "This will use Main Thread! Only use when plugin is shutting down.")
    public void stop() {
        PlayerInfo[] pis = cloneCurrentPlayerInfos();
        saveRunnable.prepareToStop();
        saveQueue.offer(pis);
    }

    public void broadcast(PlayerInfo info) {
        messageSender.send(info);
    }

    public void broadcast(List<PlayerInfo> infoList) {
        messageSender.send(infoList);
    }

    /**
     * A new request for the same player replaces the old one. The timer removes the entry only if
     * it still points at the same target, so an older timer cannot clear a newer request to a
     * different player.
     */
    public void addPendingTeleportation(final String fromPlayer, final String toPlayer) {
        pendingPlayerTeleportationMap.put(fromPlayer, toPlayer);
        pl.getServer().getScheduler().runTaskLater(pl, new Runnable() {
            @Override
            public void run() {
                if (pendingPlayerTeleportationMap.containsKey(fromPlayer)) {
                    if (pendingPlayerTeleportationMap.get(fromPlayer).equals(toPlayer)) {
                        pendingPlayerTeleportationMap.remove(fromPlayer);
                    }
                }
            }
        }, pendingTeleportTimeout);
    }

    /**
     * Any exception while building or storing the location is printed, and the request is then not
     * recorded.
     */
    public void addPendingTeleportation(final String fromPlayer, final String worldName, final double x, final double y, final double z, final float yaw, final float pitch) {
        try {
            Location location = new Location(Bukkit.getWorld(worldName), x, y, z, yaw, pitch);
            pendingLocationTeleportationMap.put(fromPlayer, location);
            pl.getServer().getScheduler().runTaskLater(pl, new Runnable() {
                @Override
                public void run() {
                    if (pendingLocationTeleportationMap.containsKey(fromPlayer)) {
                        pendingLocationTeleportationMap.remove(fromPlayer);
                    }
                }
            }, pendingTeleportTimeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates are taken as exact block values, and this Location constructor leaves yaw and
     * pitch at zero.
     */
    public void addPendingTeleportation(final String fromPlayer, final String worldName, final int x, final int y, final int z) {
        try {
            Location location = new Location(Bukkit.getWorld(worldName), x, y, z);
            pendingLocationTeleportationMap.put(fromPlayer, location);
            pl.getServer().getScheduler().runTaskLater(pl, new Runnable() {
                @Override
                public void run() {
                    if (pendingLocationTeleportationMap.containsKey(fromPlayer)) {
                        pendingLocationTeleportationMap.remove(fromPlayer);
                    }
                }
            }, pendingTeleportTimeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LocalDateTime getLastUpdatedAt() {
        return lastUpdatedAt;
    }
}
