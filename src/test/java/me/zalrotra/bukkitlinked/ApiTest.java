/*
 * Exercises the plug-in's API end to end: look-ups, player-to-player and location teleports, the
 * countdown before teleporting, ensured local teleports, server connects and cross-server
 * messages. players() runs before every test, so each one sees the same cache of two joined
 * players plus five remote records. Outcomes are read from the players' own locations, messages,
 * titles and plugin messages, and from the records the plug-in sent. sent() pulls those records
 * out of the server log, and lastSent() parses the newest one. Work the plug-in schedules is only
 * seen after tick(), so checks that depend on it come after a tick.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.zalrotra.bukkitlinked.api.TeleportResult;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Alice and Bob are on this server, lobby; Carol and Dan on survival and Frank on creative are
 * online, Eve is offline, and George is cached as online here but is not.
 */
class ApiTest extends StandInServerTest {
    private Player alice;
    /**
     * Bob stays at (10, 64, -5) throughout, so any teleport to him has a fixed target to compare
     * against.
     */
    private Player bob;
    /**
     * Collects what each callback reports, in call order, so one list can show several outcomes
     * across a test.
     */
    private final List<Boolean> results = new ArrayList<>();

    @BeforeEach
    void players() throws Exception {
        start();
        alice = server.join("Alice", at("world", 0, 64, 0));
        bob = server.join("Bob", at("world", 10, 64, -5));
        // One UPDATE_PLAYERINFO_LIST record fills the cache with all five remote players at
        // updatedAt 1000. George's record names lobby, this server, although he never joins. Eve's
        // record is marked offline.
        receive(MessageIdentifier.UPDATE_PLAYERINFO_LIST, new PlayerInfo[] {
                remote("survival", "Carol", 1000, true), remote("survival", "Dan", 1000, true), remote("creative", "Frank", 1000, true),
                remote("survival", "Eve", 1000, false), remote("lobby", "George", 1000, true)});
    }

    /**
     * Gson reads a JSON object into a Map whose numbers are Doubles, which is why x is compared
     * with 4.0 and 4.5 below. The method returns null when nothing was sent under the key.
     */
    private Object lastSent(String key) {
        List<String> records = sent(key);
        return records.isEmpty() ? null : GSON.fromJson(records.get(records.size() - 1), Map.class);
    }

    /**
     * One body covers both overloads. uuid() derives the same UUID from a name that remote() put
     * in the records, so the name and UUID forms resolve to the same players.
     */
    private TeleportResult teleport(String from, String to, boolean byUuid) {
        return byUuid ? api().teleport(uuid(from), uuid(to)) : api().teleport(from, to);
    }

    @Test
    void lookUpsByNameInAnyCaseAndByUuid() {
        // The name is matched regardless of case: "cAROL" finds Carol.
        assertEquals("Carol", api().getPlayerInfo("cAROL").getPlayerName());
        assertEquals("Carol", api().getPlayerInfo(uuid("Carol")).getPlayerName());
        // George is listed because his record says online, even though he is not on the server.
        // Eve is left out because her record says offline.
        assertEquals(List.of("Alice", "Bob", "Carol", "Dan", "Frank", "George"),
                api().getOnlinePlayersInfo().stream().map(PlayerInfo::getPlayerName).sorted().toList());
        // An offline record still counts as having played.
        assertTrue(api().hasPlayed("eve"));
        assertTrue(api().hasPlayed(uuid("Eve")));
        assertFalse(api().hasPlayed("Nobody"));
        assertTrue(api().canTeleport("Carol", "Alice"));
        assertTrue(api().canTeleport(uuid("Carol"), uuid("Alice")));
        // canTeleport is false both for an offline player and for a UUID with no record.
        assertFalse(api().canTeleport("Eve", "Alice"));
        assertFalse(api().canTeleport(uuid("Alice"), uuid("Nobody")));
    }

    /**
     * The four cases are: both players here; only the mover here; only the target here; and
     * neither here.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void teleportPlayerToPlayerInTheFourCasesOfWhereEachIs(boolean byUuid) {
        // With both players here, the move happens inside the call, before any tick.
        assertEquals(TeleportResult.TELEPORT_STARTED, teleport("Alice", "Bob", byUuid));
        assertEquals(bob.getLocation(), alice.getLocation());

        assertEquals(TeleportResult.TELEPORT_STARTED, teleport("Alice", "Carol", byUuid));
        // The pending record names the target's server, survival, not the mover's.
        assertEquals(Map.of("fromPlayer", "Alice", "toPlayer", "Carol", "toServer", "survival"), lastSent(MessageIdentifier.PENDING_TELEPORTATION));
        // The Connect plugin message for Alice shows only after a tick.
        tick(1);
        assertEquals(List.of("BungeeCord: Connect, survival"), alice.pluginMessages);

        assertEquals(TeleportResult.TELEPORT_STARTED, teleport("Dan", "Bob", byUuid));
        assertEquals(Map.of("playerName", "Dan", "toServer", "lobby"), lastSent(MessageIdentifier.REQUEST_SERVER_CONNECT));
        // No new pending record is sent here; the count is still the one from the Alice-to-Carol
        // step. Dan's later move to Bob therefore comes from state held on this server.
        assertEquals(1, sent(MessageIdentifier.PENDING_TELEPORTATION).size());
        Player dan = server.join("Dan", at("world", 0, 64, 0));
        tick(2);
        assertEquals(bob.getLocation(), dan.getLocation());

        assertEquals(TeleportResult.TELEPORT_STARTED, teleport("Carol", "Frank", byUuid));
        // When neither player is here, both records are sent: the pending teleport names Frank's
        // server, and the connect request moves Carol there.
        assertEquals(Map.of("fromPlayer", "Carol", "toPlayer", "Frank", "toServer", "creative"), lastSent(MessageIdentifier.PENDING_TELEPORTATION));
        assertEquals(Map.of("playerName", "Carol", "toServer", "creative"), lastSent(MessageIdentifier.REQUEST_SERVER_CONNECT));
    }

    @Test
    void teleportToALocationHereOrOnAnotherServer() {
        assertEquals(TeleportResult.TELEPORT_STARTED, api().teleport("Alice", "lobby", "nether", 1, 2, 3));
        // The short form leaves pitch and yaw at 0.
        assertEquals("Location{world=nether,x=1.0,y=2.0,z=3.0,pitch=0.0,yaw=0.0}", alice.getLocation().toString());
        // The last two arguments are yaw then pitch. Location's text lists pitch first, so 45f, 5f
        // reads as pitch=5.0,yaw=45.0.
        assertEquals(TeleportResult.TELEPORT_STARTED, api().teleport("Alice", "lobby", "nether", 1.5, 2, 3.5, 45f, 5f));
        assertEquals("Location{world=nether,x=1.5,y=2.0,z=3.5,pitch=5.0,yaw=45.0}", alice.getLocation().toString());

        assertEquals(TeleportResult.TELEPORT_STARTED, api().teleport("Alice", "survival", "world", 4, 5, 6));
        assertEquals(4.0, ((Map<?, ?>) lastSent(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION)).get("x"));
        assertEquals(TeleportResult.TELEPORT_STARTED, api().teleport("Alice", "survival", "world", 4.5, 5, 6, 1f, 2f));
        // Passing yaw and pitch switches the record key to the DETAILED variant.
        assertEquals(4.5, ((Map<?, ?>) lastSent(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION_DETAILED)).get("x"));
        assertEquals(Map.of("playerName", "Alice", "toServer", "survival"), lastSent(MessageIdentifier.REQUEST_SERVER_CONNECT));

        assertEquals(TeleportResult.TELEPORT_STARTED, api().teleport("Carol", "lobby", "nether", 7, 8, 9));
        assertEquals(Map.of("playerName", "Carol", "toServer", "lobby"), lastSent(MessageIdentifier.REQUEST_SERVER_CONNECT));
        Player carol = server.join("Carol", at("world", 0, 64, 0));
        tick(2);
        // Locations are compared by their text, which covers world, coordinates and angles.
        assertEquals(at("nether", 7, 8, 9).toString(), carol.getLocation().toString());
    }

    @Test
    void teleportsAreRefusedForUnknownOrOfflinePlayersAndUnknownWorlds() {
        // Their names begin with Eve's and George's, who are still not on this server.
        server.join("Evelyn");
        server.join("Georgina");
        // An unknown name gives PLAYER_NOT_FOUND, whether it is the mover or the target.
        assertEquals(TeleportResult.PLAYER_NOT_FOUND, api().teleport("Nobody", "Alice"));
        assertEquals(TeleportResult.PLAYER_NOT_FOUND, api().teleport(uuid("Alice"), uuid("Nobody")));
        assertEquals(TeleportResult.PLAYER_NOT_ONLINE, api().teleport("Eve", "Alice"));
        // George has a record that says online and names this server, but he is not on it. That
        // still gives PLAYER_NOT_ONLINE when he is the one to move.
        assertEquals(TeleportResult.PLAYER_NOT_ONLINE, api().teleport("George", "Alice"));
        assertEquals(TeleportResult.PLAYER_NOT_FOUND, api().teleport("Nobody", "lobby", "world", 1, 2, 3));
        assertEquals(TeleportResult.PLAYER_NOT_ONLINE, api().teleport("Eve", "lobby", "world", 1.0, 2, 3, 0f, 0f));
        // The world is checked on this server: "mars" is not one of its worlds.
        assertEquals(TeleportResult.WORLD_NOT_FOUND, api().teleport("Alice", "lobby", "mars", 1, 2, 3));
        assertEquals(TeleportResult.WORLD_NOT_FOUND, api().teleport("Alice", "lobby", "mars", 1.0, 2, 3, 0f, 0f));

        // George is cached here but not on the server, so Alice goes to his cached position.
        assertEquals(TeleportResult.TELEPORT_STARTED, api().teleport("Alice", "George"));
        // (1, 70, 2) in world is the position remote() stores in every record.
        assertEquals(at("world", 1, 70, 2).toString(), alice.getLocation().toString());
    }

    @Test
    void waitingBeforeTeleportingSucceedsAfterTheDelayAndFailsWhenThePlayerMoves() {
        // The arguments are: a delay of 1 second, the success and moved messages, the title, the
        // prefix and suffix around the remaining seconds, and the callback.
        api().makePlayerWaitBeforeTeleporting(alice, 1, "go", "moved", "Wait", "in ", "s", results::add);
        // Twenty ticks, one second, pass without a result. The callback fires on the 21st tick.
        tick(20);
        assertEquals(List.of(), results);
        assertEquals("Wait / in 1.0s", alice.titles.get(0));
        // Slowness is applied while the player waits and is removed once the wait ends.
        assertTrue(alice.potionEffects.containsKey(PotionEffectType.SLOW));
        tick(1);
        assertEquals(List.of(true), results);
        assertEquals(List.of("go"), alice.messages);
        assertFalse(alice.potionEffects.containsKey(PotionEffectType.SLOW));

        api().makePlayerWaitBeforeTeleporting(bob, 1, "go", "moved", "Wait", "in ", "s", results::add);
        tick(5);
        // Moving one block in x during the wait is enough for the next tick to report false and
        // send the moved message.
        bob.move(at("world", 11, 64, -5));
        tick(1);
        assertEquals(List.of(true, false), results);
        assertEquals(List.of("moved"), bob.messages);

        api().makePlayerWaitBeforeTeleporting(alice, 1, "go", "moved", "Wait", "in ", "s", results::add);
        // Even a move made before the first tick, here into another world, fails the wait.
        alice.move(at("nether", 0, 64, 0));
        tick(1);
        assertEquals(List.of(true, false, false), results);
    }

    @Test
    void ensureLocalTeleportArrivesOrReportsFalseAtTheTimeout() {
        // The call returns true once the teleport is started. The arrival is reported later
        // through the callback, within two ticks here.
        assertTrue(api().ensureLocalTeleport(alice, bob.getLocation(), 40, results::add));
        tick(2);
        assertEquals(bob.getLocation(), alice.getLocation());

        // One attempt is allowed, and the timeout is checked before arrival.
        assertTrue(api().ensureLocalTeleport(alice, at("nether", 100, 64, 100), 1, results::add));
        tick(2);
        assertEquals(List.of(true, false), results);

        // A timeout of 0, a location with no world, and a player who has quit are all refused at
        // once with false.
        assertFalse(api().ensureLocalTeleport(alice, bob.getLocation(), 0, results::add));
        assertFalse(api().ensureLocalTeleport(alice, new Location(null, 0, 0, 0), 40, results::add));
        bob.quit();
        assertFalse(api().ensureLocalTeleport(bob, alice.getLocation(), 40, results::add));
    }

    @Test
    void connectToServerAndMessagesAcrossServers() {
        // The Connect plugin message is already there without a tick. A null player is refused.
        assertTrue(api().connectToServer(alice, "survival"));
        assertFalse(api().connectToServer(null, "survival"));
        assertEquals(List.of("BungeeCord: Connect, survival"), alice.pluginMessages);

        assertTrue(api().sendMessageAcrossServer("Alice", "one"));
        assertTrue(api().sendMessageAcrossServer(alice.getUniqueId(), "two"));
        assertTrue(api().sendMessageAcrossServer("Alice", Component.text("three")));
        assertTrue(api().sendMessageAcrossServer(alice.getUniqueId(), Component.text("four")));
        // A blank name, a blank or empty message, and a null UUID are refused with false.
        assertFalse(api().sendMessageAcrossServer(" ", "blank name"));
        assertFalse(api().sendMessageAcrossServer("Alice", " "));
        assertFalse(api().sendMessageAcrossServer(alice.getUniqueId(), ""));
        assertFalse(api().sendMessageAcrossServer(" ", Component.text("blank name")));
        assertFalse(api().sendMessageAcrossServer((UUID) null, Component.text("no uuid")));
        // Even for a player on this server, the messages arrive only after a tick. A Component
        // arrives as its plain text.
        tick(1);
        assertEquals(List.of("one", "two", "three", "four"), alice.messages);
    }
}
