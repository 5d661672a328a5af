/*
 * Gives other code player lookups, teleports and cross-server messages on top of LocalCache and
 * MessageSender. Each teleport compares the cached server names with this server's configured
 * name. When both source and destination are here, the player is moved directly through Bukkit.
 * Otherwise a pending teleport is recorded, in the cache if the destination is this server and
 * through MessageSender if not, and then MessageSender is asked to connect the player to the
 * destination server. The pending entry is always issued before the connect request. Two per-tick
 * timer jobs, MakePlayerWait and EnsureTeleport, report their outcome through BooleanCallback and
 * cancel their own task.
 */
package me.zalrotra.bukkitlinked.api;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import me.zalrotra.bukkitlinked.BukkitLinked;
import me.zalrotra.bukkitlinked.Config;
import me.zalrotra.bukkitlinked.models.LocalCache;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageSender;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class BukkitLinkedAPI {

    private final LocalCache cache;
    private final BukkitLinked pl;
    private final Config config;
    private final MessageSender pluginMessageSender;


    public BukkitLinkedAPI(BukkitLinked pl, MessageSender pluginMessageSender, Config config, LocalCache cache) {
        this.pl = pl;
        this.config = config;
        this.cache = cache;
        this.pluginMessageSender = pluginMessageSender;
    }

    public PlayerInfo getPlayerInfo(String playerName) {
        return cache.getPlayerInfo(playerName);
    }

    public PlayerInfo getPlayerInfo(UUID playerUUID) {
        return cache.getPlayerInfo(playerUUID);
    }

    public List<PlayerInfo> getOnlinePlayersInfo() {
        return cache.getOnlinePlayersInfo();
    }

    public boolean hasPlayed(String playerName) {
        return cache.hasPlayerInfo(playerName);
    }

    public boolean hasPlayed(UUID playerUUID) {
        return cache.hasPlayerInfo(playerUUID);
    }

    /**
     * Picks one of four routes from the cached servers. Both here: teleport through Bukkit. Source
     * here, target elsewhere: send a pending teleport, then connect. Source elsewhere, target
     * here: store the pending teleport in the cache, then connect. Both elsewhere: send a pending
     * teleport to the target's server, then connect.
     */
    public TeleportResult teleport(UUID fromUUID, UUID toUUID) {
        if (!hasPlayed(fromUUID) || !hasPlayed(toUUID)) {
            return TeleportResult.PLAYER_NOT_FOUND;
        }

        PlayerInfo from = getPlayerInfo(fromUUID);
        PlayerInfo to = getPlayerInfo(toUUID);

        // Only the source must be online. An offline target still supplies its cached server and
        // coordinates.
        if (!from.isOnline()) {
            return TeleportResult.PLAYER_NOT_ONLINE;
        }

        if (from.getServerName().equals(this.config.getServerName())) {

            if (to.getServerName().equals(this.config.getServerName())) {
                // Bukkit.getPlayer(UUID) finds only players on this server, so it can return null
                // even when the cache names this server.
                Player fromPlayer = Bukkit.getPlayer(fromUUID);
                Player toPlayer = Bukkit.getPlayer(toUUID);

                if (fromPlayer != null) {
                    if (toPlayer != null) {
                        fromPlayer.teleport(toPlayer, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    } else {
                        // The cache puts the target here but Bukkit has no such player, so the
                        // last cached coordinates are used, unless that world is not loaded here.
                        World world = Bukkit.getWorld(to.getWorld());
                        if (world == null) {
                            return TeleportResult.WORLD_NOT_FOUND;
                        }
                        // This Location has no yaw or pitch, so the player faces yaw 0 and pitch
                        // 0.
                        fromPlayer.teleport(new Location(world, to.getX(), to.getY(), to.getZ()), PlayerTeleportEvent.TeleportCause.PLUGIN);
                    }
                    // TELEPORT_STARTED is returned without checking the boolean that
                    // Player.teleport returns.
                    return TeleportResult.TELEPORT_STARTED;
                } else {
                    // The cache puts the source on this server and online, but Bukkit has no such
                    // player here.
                    return TeleportResult.PLAYER_NOT_ONLINE;
                }

            } else {
                pluginMessageSender.sendPendingTeleport(from.getPlayerName(), to.getPlayerName(), to.getServerName());
                pluginMessageSender.teleport(from.getPlayerName(), to.getServerName());
                return TeleportResult.TELEPORT_STARTED;
            }
        } else {
            if (to.getServerName().equals(this.config.getServerName())) {
                // The source will arrive on this server, so the pending teleport is held locally
                // in the cache.
                cache.addPendingTeleportation(from.getPlayerName(), to.getPlayerName());
            } else {
                pluginMessageSender.sendPendingTeleport(from.getPlayerName(), to.getPlayerName(), to.getServerName());
            }

            // The connect request is keyed by player name even though the source is on another
            // server.
            pluginMessageSender.teleport(from.getPlayerName(), to.getServerName());
            return TeleportResult.TELEPORT_STARTED;
        }
    }

    /**
     * Same routing as the UUID overload, but live players are resolved with getPlayerExact using
     * the given names.
     */
    public TeleportResult teleport(String fromPlayerName, String toPlayerName) {

        if (!hasPlayed(fromPlayerName) || !hasPlayed(toPlayerName)) {
            return TeleportResult.PLAYER_NOT_FOUND;
        }

        PlayerInfo from = getPlayerInfo(fromPlayerName);
        PlayerInfo to = getPlayerInfo(toPlayerName);

        if (!from.isOnline()) {
            return TeleportResult.PLAYER_NOT_ONLINE;
        }

        if (from.getServerName().equals(this.config.getServerName())) {

            if (to.getServerName().equals(this.config.getServerName())) {
                Player fromPlayer = Bukkit.getPlayerExact(fromPlayerName);
                Player toPlayer = Bukkit.getPlayerExact(toPlayerName);

                if (fromPlayer != null) {
                    if (toPlayer != null) {
                        fromPlayer.teleport(toPlayer, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    } else {
                        World world = Bukkit.getWorld(to.getWorld());
                        if (world == null) {
                            return TeleportResult.WORLD_NOT_FOUND;
                        }
                        fromPlayer.teleport(new Location(world, to.getX(), to.getY(), to.getZ()), PlayerTeleportEvent.TeleportCause.PLUGIN);
                    }
                    return TeleportResult.TELEPORT_STARTED;
                } else {
                    return TeleportResult.PLAYER_NOT_ONLINE;
                }

            } else {
                pluginMessageSender.sendPendingTeleport(from.getPlayerName(), to.getPlayerName(), to.getServerName());
                pluginMessageSender.teleport(from.getPlayerName(), to.getServerName());
                return TeleportResult.TELEPORT_STARTED;
            }
        } else {
            if (to.getServerName().equals(this.config.getServerName())) {
                cache.addPendingTeleportation(from.getPlayerName(), to.getPlayerName());
            } else {
                pluginMessageSender.sendPendingTeleport(from.getPlayerName(), to.getPlayerName(), to.getServerName());
            }

            pluginMessageSender.teleport(from.getPlayerName(), to.getServerName());
            return TeleportResult.TELEPORT_STARTED;
        }
    }

    /**
     * Moves a player to block coordinates on a named server and world.
     */
    public TeleportResult teleport(String fromPlayerName, String serverName, String worldName, int x, int y, int z) {
        if (!hasPlayed(fromPlayerName)) {
            return TeleportResult.PLAYER_NOT_FOUND;
        }

        Player fromPlayer = Bukkit.getPlayerExact(fromPlayerName);
        PlayerInfo from = getPlayerInfo(fromPlayerName);

        // Proceeds if Bukkit has the player here, even if the cache says offline, or if the cache
        // says the player is online anywhere.
        if (fromPlayer == null && (from == null || !from.isOnline())) {
            return TeleportResult.PLAYER_NOT_ONLINE;
        }

        if (this.config.getServerName().equals(serverName)) {
            World world = Bukkit.getWorld(worldName);
            // The Location is built before the null check, and a null world is allowed in its
            // constructor.
            Location loc = new Location(world, x, y, z);

            if (world == null) {
                return TeleportResult.WORLD_NOT_FOUND;
            }

            if (fromPlayer != null) {
                fromPlayer.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
            } else {
                // The player is online elsewhere and this server is the destination, so the target
                // is stored locally before the connect request.
                cache.addPendingTeleportation(from.getPlayerName(), worldName, x, y, z);
                pluginMessageSender.teleport(from.getPlayerName(), serverName);
            }
        } else {
            // For another server, the pending location is sent even when the player is here now.
            // The connect request then moves them.
            pluginMessageSender.sendPendingTeleportToLocation(from.getPlayerName(), serverName, worldName, x, y, z);
            pluginMessageSender.teleport(from.getPlayerName(), serverName);
        }

        return TeleportResult.TELEPORT_STARTED;
    }

    /**
     * Same flow as the int overload but with exact coordinates and the facing direction kept.
     */
    public TeleportResult teleport(String fromPlayerName, String serverName, String worldName, double x, double y, double z, float yaw, float pitch) {
        if (!hasPlayed(fromPlayerName)) {
            return TeleportResult.PLAYER_NOT_FOUND;
        }

        Player fromPlayer = Bukkit.getPlayerExact(fromPlayerName);
        PlayerInfo from = getPlayerInfo(fromPlayerName);

        if (fromPlayer == null && (from == null || !from.isOnline())) {
            return TeleportResult.PLAYER_NOT_ONLINE;
        }

        if (this.config.getServerName().equals(serverName)) {
            World world = Bukkit.getWorld(worldName);
            Location loc = new Location(world, x, y, z, yaw, pitch);

            if (world == null) {
                return TeleportResult.WORLD_NOT_FOUND;
            }

            if (fromPlayer != null) {
                fromPlayer.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
            } else {
                cache.addPendingTeleportation(from.getPlayerName(), worldName, x, y, z, yaw, pitch);
                pluginMessageSender.teleport(from.getPlayerName(), serverName);
            }

            return TeleportResult.TELEPORT_STARTED;
        } else {
            pluginMessageSender.sendPendingTeleportToLocation(from.getPlayerName(), serverName, worldName, x, y, z, yaw, pitch);
            pluginMessageSender.teleport(from.getPlayerName(), serverName);
        }

        return TeleportResult.TELEPORT_STARTED;
    }

    /**
     * Runs every tick from now and returns at once. It succeeds after delaySeconds * 20 ticks and
     * fails if the player moves one block or more from where they stood when it was scheduled, or
     * to another world. The outcome goes to cb.
     */
    public void makePlayerWaitBeforeTeleporting(Player p, int delaySeconds,
                                                String successMessage, String failMessage,
                                                String title, String subtitle1, String subtitle2,
                                                BooleanCallback cb) {
        // Uses the Consumer<BukkitTask> form so that MakePlayerWait receives its own task and can
        // cancel it.
        pl.getServer().getScheduler().runTaskTimer(
                pl, new TeleportTask.MakePlayerWait(
                        p, delaySeconds, successMessage, failMessage, title, subtitle1, subtitle2, cb
                ), 0L, 1L
        );
    }

    /**
     * Checks only that both players are known and that the source is online, the same first checks
     * teleport makes. teleport can still return WORLD_NOT_FOUND or PLAYER_NOT_ONLINE.
     */
    public boolean canTeleport(UUID fromUUID,  UUID toUUID) {
        if (!hasPlayed(fromUUID) || !hasPlayed(toUUID)) {
            return false;
        }

        PlayerInfo from = getPlayerInfo(fromUUID);
        return from.isOnline();
    }

    public boolean canTeleport(String fromPlayer,  String toPlayer) {
        if (!hasPlayed(fromPlayer) || !hasPlayed(toPlayer)) {
            return false;
        }

        PlayerInfo from = getPlayerInfo(fromPlayer);
        return from.isOnline();
    }

    /**
     * Returns false without calling cb when the input is rejected. Returns true once
     * EnsureTeleport is scheduled to run every tick, and cb then gets the result later.
     */
    public boolean ensureLocalTeleport(Player p, Location loc, long timeoutTicks, BooleanCallback cb) {
        if (p == null || !p.isOnline()) {
            return false;
        }

        // A timeout of zero or less would make the task report failure on its first run, so it is
        // rejected here.
        if (timeoutTicks <= 0) {
            return false;
        }

        World toWorld = loc.getWorld();

        // EnsureTeleport reads the world UID in its constructor, so a Location without a world is
        // refused first.
        if (toWorld == null || toWorld.getUID() == null) {
            return false;
        }

        pl.getServer().getScheduler().runTaskTimer(
                pl, new TeleportTask.EnsureTeleport(p, loc, timeoutTicks, cb),
                0L, 1L);
        return true;
    }

    public boolean connectToServer(Player p, String serverName) {
        if (p == null || !p.isOnline()) {
            return false;
        }

        pluginMessageSender.teleport(p, serverName);
        return true;
    }

    public boolean sendMessageAcrossServer(String playerName, String message) {
        // Blank means empty or whitespace only. Both arguments must be non-null, because isBlank
        // is called on them.
        if (playerName.isBlank() || message.isBlank()) {
            return false;
        }

        pluginMessageSender.sendMessageAcrossServer(playerName, message);
        return true;
    }

    public boolean sendMessageAcrossServer(UUID playerUUID, String message) {
        if (playerUUID == null || message.isBlank()) {
            return false;
        }
        // The UUID is sent in its string form through the same call used for player names.
        pluginMessageSender.sendMessageAcrossServer(playerUUID.toString(), message);
        return true;
    }

    public boolean sendMessageAcrossServer(String playerName, Component message) {
        if (playerName.isBlank() || message == null) {
            return false;
        }

        pluginMessageSender.sendMessageAcrossServer(playerName, message);
        return true;
    }

    public boolean sendMessageAcrossServer(UUID playerUUID, Component message) {
        if (playerUUID == null || message == null) {
            return false;
        }
        pluginMessageSender.sendMessageAcrossServer(playerUUID.toString(), message);
        return true;
    }

    /**
     * Holds the two per-tick jobs that the API schedules with runTaskTimer.
     */
    private static class TeleportTask {
        public static class MakePlayerWait implements Consumer<BukkitTask> {
            private final Player p;
            private final Location from;
            /**
             * Number of runs that passed the movement check without finishing, one per tick.
             */
            int count = 0;
            private final int delaySeconds;
            private final String successMessage;
            private final String failMessage;
            private final String title;
            private final String subtitle1;
            private final String subtitle2;
            private final BooleanCallback cb;

            public MakePlayerWait(Player p, int delaySeconds, String successMessage, String failMessage, String title, String subtitle1, String subtitle2, BooleanCallback cb) {
                this.p = p;
                // Captured when the job is constructed, which is when it is scheduled, so movement
                // is measured from that spot.
                this.from = p.getLocation();
                this.delaySeconds = delaySeconds;
                this.successMessage = successMessage;
                this.failMessage = failMessage;
                this.title = title;
                this.subtitle1 = subtitle1;
                this.subtitle2 = subtitle2;
                this.cb = cb;
            }

            @Override
            public void accept(BukkitTask bukkitTask) {
                // The world is compared first because Location.distance throws across worlds.
                if (!from.getWorld().getUID().equals(this.p.getWorld().getUID()) || from.distance(this.p.getLocation()) >= 1.0) {
                    this.p.sendMessage(failMessage);
                    // Slowness is removed on both outcomes because it is reapplied on every
                    // waiting tick.
                    this.p.removePotionEffect(PotionEffectType.SLOW);
                    cb.onCallback(false);
                    bukkitTask.cancel();
                    return;
                }

                // Counts from 0, so with delaySeconds 3 success comes on the 61st run, when count
                // is 60. A delaySeconds of 0 succeeds on the first run with no title shown.
                if (count >= delaySeconds * 20) {
                    this.p.sendMessage(successMessage);
                    this.p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1);
                    this.p.removePotionEffect(PotionEffectType.SLOW);
                    cb.onCallback(true);
                    bukkitTask.cancel();
                    return;
                }

                // Remaining seconds are (delaySeconds*20 - count)/20. With delaySeconds 3 and
                // count 15 that is 45/20 = 2.25, shown as "2.3". The title is re-sent every tick
                // with no fade-in, 20 ticks of stay and 10 of fade-out.
                this.p.sendTitle(title, subtitle1 + String.format("%.1f", (float) (delaySeconds * 20 - count) / 20) + subtitle2, 0, 20, 10);
                this.p.getWorld().spawnParticle(Particle.PORTAL, p.getLocation(), 5);
                // A 2-tick Slowness at amplifier 100, with no particles or icon, renewed every
                // tick, so it lasts only while the wait runs.
                this.p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 2, 100, false, false, false));

                count++;
            }
        }

        public static class EnsureTeleport implements Consumer<BukkitTask> {
            private final Player p;
            private final UUID toWorldId;
            private final Location to;
            private int count = 0;
            private long timeoutTicks = 0L;
            private final BooleanCallback cb;

            public EnsureTeleport(Player p, Location to, long timeoutTicks, BooleanCallback cb) {
                this.p = p;
                this.to = to;
                this.toWorldId = to.getWorld().getUID();
                this.timeoutTicks = timeoutTicks;
                this.cb = cb;
            }

            @Override
            public void accept(BukkitTask task) {

                if (p == null || !p.isOnline()) {
                    cb.onCallback(false);
                    task.cancel();
                    return;
                }

                // count is the number of teleports already issued. The timeout is checked before
                // arrival, so with timeoutTicks 3 the fourth run reports false even if the third
                // teleport landed.
                if (count >= this.timeoutTicks) {
                    cb.onCallback(false);
                    task.cancel();
                    return;
                }

                // Distance is measured only inside the target world, and within 2 blocks counts as
                // arrived.
                if (p.getWorld().getUID().equals(toWorldId)) {
                    double dist = p.getLocation().distance(to);

                    if (dist <= 2.0) {
                        cb.onCallback(true);
                        task.cancel();
                        return;
                    }
                }

                // The teleport is re-issued on every run until the player arrives or the timeout
                // is reached.
                this.p.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);

                count++;
            }
        }
    }
}
