/*
 * Follows how a player on this server is tracked. Joining, moving and quitting change the cached
 * record. Only the join and the quit are sent as UPDATE_PLAYERINFO records. A heartbeat every 20
 * ticks sends the cache in UPDATE_PLAYERINFO_LIST records of at most 10 players each.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlayerTrackingTest extends StandInServerTest {

    @Test
    void joinMoveAndQuitChangeTheRecordAndJoinAndQuitAreSent() throws Exception {
        start();
        Player alice = server.join("Alice", at("world", 10.5, 64, -5.5));
        PlayerInfo joined = GSON.fromJson(sent(MessageIdentifier.UPDATE_PLAYERINFO).get(0), PlayerInfo.class);
        assertTrue(joined.isOnline());
        // The record holds whole block coordinates: z of -5.5 becomes -6.
        assertEquals(-6, joined.getZ());

        // A move updates both the world and the coordinates in the cache.
        alice.move(at("nether", 1, 2, 3));
        assertEquals("nether", api().getPlayerInfo("Alice").getWorld());
        assertEquals(3, api().getPlayerInfo("Alice").getZ());

        alice.quit();
        PlayerInfo quit = api().getPlayerInfo(alice.getUniqueId());
        assertFalse(quit.isOnline());
        assertTrue(quit.getLastOnline() > 0);
        List<String> updates = sent(MessageIdentifier.UPDATE_PLAYERINFO);
        // Only two updates were sent, for the join and the quit, so the move sent nothing.
        assertEquals(2, updates.size());
        assertFalse(GSON.fromJson(updates.get(1), PlayerInfo.class).isOnline());
    }

    @Test
    void heartbeatEvery20TicksSendsListsOfAtMost10() throws Exception {
        start();
        for (int i = 0; i < 23; i++) {
            server.join("Player" + i);
        }

        // The first heartbeat comes on the first tick. 23 players are split into lists of 10, 10
        // and 3.
        tick(1);
        List<String> lists = sent(MessageIdentifier.UPDATE_PLAYERINFO_LIST);
        assertEquals(List.of(10, 10, 3), lists.stream().map(json -> GSON.fromJson(json, PlayerInfo[].class).length).toList());

        // Nineteen more ticks add no lists. The 21st tick sends the next three, so the heartbeat
        // runs every 20 ticks.
        tick(19);
        assertEquals(3, sent(MessageIdentifier.UPDATE_PLAYERINFO_LIST).size());
        tick(1);
        assertEquals(6, sent(MessageIdentifier.UPDATE_PLAYERINFO_LIST).size());
    }
}
