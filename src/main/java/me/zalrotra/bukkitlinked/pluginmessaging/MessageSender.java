/*
 * Builds request objects from the models package, turns them into JSON with one shared Gson and
 * publishes them through the Metamorphosis singleton under a MessageIdentifier constant. The only
 * state is the plugin reference, which the Bukkit plugin-message calls need as the sending plugin.
 * One teleport overload does not use Metamorphosis at all and writes a BungeeCord "Connect" frame
 * over the player's own connection. The private send method builds a BungeeCord "Forward" frame
 * instead of using Metamorphosis.
 */
package me.zalrotra.bukkitlinked.pluginmessaging;

import com.google.common.collect.Iterables;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import fish.evatuna.metamorphosis.Metamorphosis;

import java.io.ByteArrayOutputStream;
import java.util.List;

import me.zalrotra.bukkitlinked.BukkitLinked;
import me.zalrotra.bukkitlinked.models.ComponentMessage;
import me.zalrotra.bukkitlinked.models.Message;
import me.zalrotra.bukkitlinked.models.PendingTeleportation;
import me.zalrotra.bukkitlinked.models.PendingTeleportationToLocationDetailed;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.models.RequestServerConnect;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class MessageSender {

    private static final Gson gson = new Gson();
    private BukkitLinked pl;

    public MessageSender(BukkitLinked pl) {
        this.pl = pl;
    }

    public void sendPendingTeleport(String fromPlayerName, String toPlayerName, String serverName) {
        PendingTeleportation pt = new PendingTeleportation();
        pt.fromPlayer = fromPlayerName;
        pt.toPlayer = toPlayerName;
        pt.toServer = serverName;
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.PENDING_TELEPORTATION, gson.toJson(pt));
    }

    /**
     * Fills the detailed model but leaves yaw and pitch unset, and publishes under the plain
     * location identifier so receivers can tell the two overloads apart.
     */
    public void sendPendingTeleportToLocation(String fromPlayerName, String serverName, String worldName, int x, int y, int z) {
        PendingTeleportationToLocationDetailed ptLoc = new PendingTeleportationToLocationDetailed();
        ptLoc.targetPlayer = fromPlayerName;
        ptLoc.serverName = serverName;
        ptLoc.worldName = worldName;
        ptLoc.x = x;
        ptLoc.y = y;
        ptLoc.z = z;
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION, gson.toJson(ptLoc));
    }

    public void sendPendingTeleportToLocation(String fromPlayerName, String serverName, String worldName, double x, double y, double z, float yaw, float pitch) {
        PendingTeleportationToLocationDetailed ptLoc = new PendingTeleportationToLocationDetailed();
        ptLoc.targetPlayer = fromPlayerName;
        ptLoc.serverName = serverName;
        ptLoc.worldName = worldName;
        ptLoc.x = x;
        ptLoc.y = y;
        ptLoc.z = z;
        ptLoc.yaw = yaw;
        ptLoc.pitch = pitch;
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION_DETAILED, gson.toJson(ptLoc));
    }

    /**
     * Works from a player name alone, so the player need not be on this server; the request goes
     * through Metamorphosis instead of a plugin message.
     */
    public void teleport(String fromPlayerName, String serverName) {
        RequestServerConnect rsc = new RequestServerConnect();
        rsc.playerName = fromPlayerName;
        rsc.toServer = serverName;
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.REQUEST_SERVER_CONNECT, gson.toJson(rsc));
    }

    /**
     * The BungeeCord "Connect" subchannel expects the subchannel name and then the target server,
     * in that order. The frame travels over this player's connection, so the player must be online
     * here.
     */
    public void teleport(Player player, String serverName) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Connect");
        out.writeUTF(serverName);
        player.sendPluginMessage(pl, "BungeeCord", out.toByteArray());
    }

    public void sendMessageAcrossServer(String playerUuidOrName, String message) {
        Message msg = new Message();
        msg.playerUuidOrName = playerUuidOrName;
        msg.message = message;
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.SEND_MESSAGE, gson.toJson(msg));
    }

    public void sendMessageAcrossServer(String playerUuidOrName, Component message) {
        ComponentMessage msg = new ComponentMessage();
        msg.playerUuidOrName = playerUuidOrName;
        // The component is first turned into its own JSON string, so the outer JSON carries that
        // string nested as a field value.
        msg.message = GsonComponentSerializer.gson().serialize(message);
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.SEND_COMPONENT_MESSAGE, gson.toJson(msg));
    }

    public void send(PlayerInfo playerInfo) {
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.UPDATE_PLAYERINFO, gson.toJson(playerInfo));
    }

    public void send(List<PlayerInfo> infoList) {
        // Converting to an array makes Gson write a plain JSON array; an empty list gives "[]".
        Metamorphosis.Companion.getInstance().send(MessageIdentifier.UPDATE_PLAYERINFO_LIST, gson.toJson(infoList.toArray(new PlayerInfo[0])));
    }

    private void send(ByteArrayOutputStream msgbytes, String identifier) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // Frame layout: subchannel "Forward", target "ALL", channel identifier, then a short
        // length prefix and the payload bytes, so the receiver knows how many bytes to read.
        out.writeUTF("Forward");
        out.writeUTF("ALL");
        out.writeUTF(identifier);
        out.writeShort(msgbytes.toByteArray().length);
        out.write(msgbytes.toByteArray());
        // Plugin messages need a player connection to travel on, so the first online player
        // carries it; with nobody online the frame is dropped without an error.
        Player carrier = Iterables.getFirst(Bukkit.getOnlinePlayers(), null);
        if (carrier != null) {
            carrier.sendPluginMessage(pl, "BungeeCord", out.toByteArray());
        }
    }

}
