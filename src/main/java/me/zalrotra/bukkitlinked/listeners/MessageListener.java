/*
 * Handles incoming Kafka messages by switching on the message key. Each known key's JSON value is
 * parsed with Gson into a model object, which is then stored in the LocalCache (player info,
 * pending teleports), shown as chat to an online player, or handed to MessageSender to move a
 * player to another server. Teleport messages name a target server and are dropped unless it
 * matches this server's configured name. Unknown keys are ignored, and any exception is printed
 * instead of being thrown out of the handler.
 */
package me.zalrotra.bukkitlinked.listeners;

import com.google.gson.Gson;

import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent;

import java.util.UUID;

import me.zalrotra.bukkitlinked.BukkitLinked;
import me.zalrotra.bukkitlinked.Config;
import me.zalrotra.bukkitlinked.models.ComponentMessage;
import me.zalrotra.bukkitlinked.models.LocalCache;
import me.zalrotra.bukkitlinked.models.Message;
import me.zalrotra.bukkitlinked.models.PendingTeleportation;
import me.zalrotra.bukkitlinked.models.PendingTeleportationToLocation;
import me.zalrotra.bukkitlinked.models.PendingTeleportationToLocationDetailed;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.models.RequestServerConnect;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageSender;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class MessageListener implements Listener {
  /**
   * A single static Gson instance is shared for parsing all the plain model payloads.
   */
  private static final Gson gson = new Gson();
  private final Config config;
  private final LocalCache cache;
  private final MessageSender messageSender;
  /**
   * Adventure serializer that turns the JSON text-component strings carried by
   * SEND_COMPONENT_MESSAGE back into components.
   */
  private final GsonComponentSerializer gsonComponentMessageHelper;

  public MessageListener(LocalCache cache, Config config, MessageSender ms) {
    this.cache = cache;
    this.config = config;
    this.messageSender = ms;
    this.gsonComponentMessageHelper = GsonComponentSerializer.gson();
  }

  @EventHandler
  public void onKafkaMessage(KafkaReceiveEvent e) {
    try {
      // A string switch needs compile-time constant labels, so the MessageIdentifier keys are
      // constant strings; a null key throws NullPointerException here, which the outer catch
      // prints.
      switch (e.getKey()) {
        case MessageIdentifier.UPDATE_PLAYERINFO -> {
          PlayerInfo playerInfo = gson.fromJson(e.getValue(), PlayerInfo.class);
          cache.receivePlayerInfoFromOtherServer(playerInfo);
        }

        case MessageIdentifier.UPDATE_PLAYERINFO_LIST -> {
          // A list update is applied entry by entry, exactly as if each PlayerInfo had arrived as
          // its own UPDATE_PLAYERINFO message.
          PlayerInfo[] playerInfoList = gson.fromJson(e.getValue(), PlayerInfo[].class);
          for (PlayerInfo info : playerInfoList) {
            cache.receivePlayerInfoFromOtherServer(info);
          }
        }

        case MessageIdentifier.PENDING_TELEPORTATION -> {
          PendingTeleportation pendingTP = gson.fromJson(e.getValue(), PendingTeleportation.class);
          // A request aimed at another server is ignored; the return leaves the whole handler,
          // which does no harm because only this one case runs.
          if (!pendingTP.toServer.equals(config.getServerName())) return;

          cache.addPendingTeleportation(pendingTP.fromPlayer, pendingTP.toPlayer);
        }

        case MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION -> {
          PendingTeleportationToLocation pendingTPtoLoc = gson.fromJson(e.getValue(), PendingTeleportationToLocation.class);
          if (!pendingTPtoLoc.serverName.equals(config.getServerName())) return;

          // Same server filter as above, but keyed by serverName; the world name and x, y, z go to
          // the cache overload that takes a position.
          cache.addPendingTeleportation(pendingTPtoLoc.targetPlayer, pendingTPtoLoc.worldName, pendingTPtoLoc.x, pendingTPtoLoc.y, pendingTPtoLoc.z);
        }

        case MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION_DETAILED -> {
          PendingTeleportationToLocationDetailed pendingTPtoLocDetailed = gson.fromJson(e.getValue(), PendingTeleportationToLocationDetailed.class);
          if (!pendingTPtoLocDetailed.serverName.equals(config.getServerName())) return;

          // Like the previous case, but yaw and pitch are also passed, which selects the
          // seven-argument cache overload.
          cache.addPendingTeleportation(pendingTPtoLocDetailed.targetPlayer, pendingTPtoLocDetailed.worldName, pendingTPtoLocDetailed.x, pendingTPtoLocDetailed.y, pendingTPtoLocDetailed.z, pendingTPtoLocDetailed.yaw, pendingTPtoLocDetailed.pitch);
        }

        case MessageIdentifier.SEND_MESSAGE -> {
          Message message = gson.fromJson(e.getValue(), Message.class);

          Player p;
          // The recipient field may hold a UUID or a name: UUID.fromString throws
          // IllegalArgumentException for text not in UUID form, such as "Steve", which falls
          // through to an exact-name lookup.
          try {
            UUID playerUUID = UUID.fromString(message.playerUuidOrName);
            p = BukkitLinked.getInstance().getServer().getPlayer(playerUUID);
          } catch(IllegalArgumentException ignored) {
            p = BukkitLinked.getInstance().getServer().getPlayerExact(message.playerUuidOrName);
          }

          // Both lookups return null when the player is not online on this server, and then the
          // message is silently dropped.
          if (p != null) {
            p.sendMessage(message.message);
          }
        }

        case MessageIdentifier.SEND_COMPONENT_MESSAGE -> {
          ComponentMessage componentMessage = gson.fromJson(e.getValue(), ComponentMessage.class);

          Player componentP;
          try {
            UUID playerUUID = UUID.fromString(componentMessage.playerUuidOrName);
            componentP = BukkitLinked.getInstance().getServer().getPlayer(playerUUID);
          } catch(IllegalArgumentException ignored) {
            componentP = BukkitLinked.getInstance().getServer().getPlayerExact(componentMessage.playerUuidOrName);
          }

          if (componentP != null) {
            // The message string is a JSON component and is deserialized back into a Component
            // before it is sent.
            componentP.sendMessage(gsonComponentMessageHelper.deserialize(componentMessage.message));
          }
        }

        case MessageIdentifier.REQUEST_SERVER_CONNECT -> {
          RequestServerConnect rsc = gson.fromJson(e.getValue(), RequestServerConnect.class);
          // Only a player online here under that exact name can be moved; that player and the
          // destination server name go to MessageSender.teleport.
          Player targetPlayer = Bukkit.getPlayerExact(rsc.playerName);
          if (targetPlayer != null) {
            messageSender.teleport(targetPlayer, rsc.toServer);
          }
        }

        default -> {
        }
      }
    } catch (Exception ex) {
      // Catching every exception stops a bad payload, such as malformed JSON or a missing field,
      // from escaping the Kafka event handler; the stack trace is printed instead.
      ex.printStackTrace();
    }
  }
}
