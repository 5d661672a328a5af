// Stand-in for Paper's org.bukkit.entity.Player: a player joined through Server.join. It keeps what
// it was sent and its potion effects, for a run to read, and writes what it receives to the log.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private Location location;
    private boolean online = true;

    /** String and Component messages, as plain text. */
    public final List<String> messages = new ArrayList<>();
    /** Each title as "title / subtitle". */
    public final List<String> titles = new ArrayList<>();
    /** Each plugin message as "channel: " and the strings it holds, e.g. "BungeeCord: Connect, lobby". */
    public final List<String> pluginMessages = new ArrayList<>();
    public final Map<PotionEffectType, PotionEffect> potionEffects = new HashMap<>();

    public Player(Server server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    public boolean isOnline() {
        return online;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        location = to;
        return true;
    }

    public boolean teleport(Player to, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(to.getLocation(), cause);
    }

    @Override
    public void sendMessage(String message) {
        receive(messages, message);
    }

    public void sendMessage(Component message) {
        receive(messages, PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive(titles, title + " / " + subtitle);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    /**
     * As on a real server, a channel that the plug-in has not registered as outgoing fails.
     */
    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin tried to send on unregistered channel " + channel);
        }
        List<String> strings = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        try {
            while (in.available() > 0) {
                strings.add(in.readUTF());
            }
        } catch (IOException e) {
            strings.add("(not text)");
        }
        receive(pluginMessages, channel + ": " + String.join(", ", strings));
    }

    /**
     * The player moves first and is put back when a listener cancels the PlayerMoveEvent.
     */
    public void move(Location to) {
        Location from = location;
        location = to;
        PlayerMoveEvent event = new PlayerMoveEvent(this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            location = from;
        }
    }

    public void quit() {
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
    }

    private void receive(List<String> kept, String text) {
        kept.add(text);
        server.console.accept(name + ": " + text);
    }
}
