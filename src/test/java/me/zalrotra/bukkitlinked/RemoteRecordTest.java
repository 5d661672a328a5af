/*
 * Checks how records from other servers are handled. Player records and lists are merged into the
 * cache, but a newer timestamp is needed to replace an entry, and a player on this server keeps
 * its own record. Message and connect records act only on a player who is here. Malformed records
 * and unknown keys change nothing. lastUpdatedLine() reads the last-updated time from the first
 * line of the command's output.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RemoteRecordTest extends StandInServerTest {

    @Test
    void playerInfoRecordsAndListsMergeIntoTheCache() throws Exception {
        start();
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Bob", 1000, true));
        // A list record merges each entry, offline ones included.
        receive(MessageIdentifier.UPDATE_PLAYERINFO_LIST, new PlayerInfo[] {remote("creative", "Carol", 1000, true), remote("survival", "Dan", 1000, false)});

        assertEquals("survival", api().getPlayerInfo("Bob").getServerName());
        assertEquals("creative", api().getPlayerInfo("Carol").getServerName());
        assertFalse(api().getPlayerInfo("Dan").isOnline());
    }

    @Test
    void messagesReachAPlayerHereByNameAndByUuid() throws Exception {
        start();
        Player alice = server.join("Alice");
        String component = GsonComponentSerializer.gson().serialize(Component.text("hello"));

        // The target may be a name in any case or a UUID string. Component messages carry
        // Adventure's JSON form and arrive as their text.
        receive(MessageIdentifier.SEND_MESSAGE, Map.of("playerUuidOrName", "alice", "message", "by name"));
        receive(MessageIdentifier.SEND_MESSAGE, Map.of("playerUuidOrName", alice.getUniqueId().toString(), "message", "by uuid"));
        receive(MessageIdentifier.SEND_COMPONENT_MESSAGE, Map.of("playerUuidOrName", "Alice", "message", component));
        receive(MessageIdentifier.SEND_COMPONENT_MESSAGE, Map.of("playerUuidOrName", alice.getUniqueId().toString(), "message", component));
        // A record for a player not on this server is ignored.
        receive(MessageIdentifier.SEND_MESSAGE, Map.of("playerUuidOrName", "Bob", "message", "not here"));
        // Al is not here either, though Alice's name begins with his.
        receive(MessageIdentifier.SEND_MESSAGE, Map.of("playerUuidOrName", "Al", "message", "for Al"));
        receive(MessageIdentifier.SEND_COMPONENT_MESSAGE, Map.of("playerUuidOrName", "Al", "message", component));

        // Alice gets four messages, so none of the "Al" records reached her.
        assertEquals(List.of("by name", "by uuid", "hello", "hello"), alice.messages);
    }

    @Test
    void serverConnectRequestSendsBungeeCordConnectForAPlayerHere() throws Exception {
        start();
        Player alice = server.join("Alice");

        receive(MessageIdentifier.REQUEST_SERVER_CONNECT, Map.of("playerName", "Alice", "toServer", "survival"));
        receive(MessageIdentifier.REQUEST_SERVER_CONNECT, Map.of("playerName", "Bob", "toServer", "survival"));
        // Neither Bob, who is not here, nor "Al" gets a Connect message, so only Alice's request
        // is acted on.
        receive(MessageIdentifier.REQUEST_SERVER_CONNECT, Map.of("playerName", "Al", "toServer", "creative"));

        assertEquals(List.of("BungeeCord: Connect, survival"), alice.pluginMessages);
    }

    @Test
    void newerRecordWinsAndPlayersOnlineHereIgnoreRemoteRecords() throws Exception {
        start();
        server.join("Alice");
        // Even a record with the largest possible timestamp does not replace the record of a
        // player online here.
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Alice", Long.MAX_VALUE, false));
        assertEquals("lobby", api().getPlayerInfo("Alice").getServerName());

        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Bob", 2000, true));
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("creative", "Bob", 1000, true));
        // The record at 1000 is older, and the second record at 2000 is no newer, so neither
        // replaces the first survival record.
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("creative", "Bob", 2000, true));
        assertEquals("survival", api().getPlayerInfo("Bob").getServerName());

        // At 3000 the record is newer and is taken, even though it marks Bob offline.
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("creative", "Bob", 3000, false));
        assertEquals("creative", api().getPlayerInfo("Bob").getServerName());
    }

    @Test
    void lastUpdatedAtMovesOnlyWhenARemoteRecordIsTaken() throws Exception {
        start();
        server.join("Alice");
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Alice", 1000, true));
        // The record for Alice, who is online here, is not taken, so the last-updated time stays
        // at LocalDateTime.MIN.
        assertEquals("Last updated at " + java.time.LocalDateTime.MIN, lastUpdatedLine());

        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Bob", 1000, true));
        assertFalse(lastUpdatedLine().endsWith(java.time.LocalDateTime.MIN.toString()));
    }

    @Test
    void malformedRecordsAndUnknownKeysLeaveTheCacheAlone() throws Exception {
        start();
        receive(MessageIdentifier.UPDATE_PLAYERINFO, "{not json");
        // The JSON here is well formed, but the UUID cannot be parsed, so nothing is cached under
        // Bob.
        receive(MessageIdentifier.UPDATE_PLAYERINFO, "{\"playerUUID\":\"not a uuid\",\"playerName\":\"Bob\"}");
        receive("me.zalrotra.bukkitlinked.unknown", GSON.toJson(remote("survival", "Bob", 1000, true)));

        assertNull(api().getPlayerInfo("Bob"));
        assertTrue(api().getOnlinePlayersInfo().isEmpty());
    }

    /**
     * Clears the log and runs the command, returning its first line, which holds the last-updated
     * time.
     */
    private String lastUpdatedLine() {
        log.clear();
        server.dispatchCommand(server.consoleSender, "bukkitlinked");
        return log.get(0);
    }
}
