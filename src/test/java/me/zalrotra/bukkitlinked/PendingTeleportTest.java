/*
 * Checks pending teleports that arrive as records from other servers. A request naming this
 * server, lobby, is kept until the named player joins, then carried out. A request naming another
 * server is dropped. A request that waits longer than the configured timeout expires. Two ticks
 * after each join are given for the move to happen before locations are compared.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import me.zalrotra.bukkitlinked.models.PendingTeleportationToLocationDetailed;
import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PendingTeleportTest extends StandInServerTest {

    /**
     * Builds the JSON fields of a player-to-player request: who moves, to whom, and on which
     * server.
     */
    private Map<String, Object> toPlayer(String from, String to, String toServer) {
        return Map.of("fromPlayer", from, "toPlayer", to, "toServer", toServer);
    }

    /**
     * Fractional coordinates and non-zero yaw and pitch show that the detailed record keeps every
     * field.
     */
    private PendingTeleportationToLocationDetailed toLocation(String player, String serverName) {
        PendingTeleportationToLocationDetailed request = new PendingTeleportationToLocationDetailed();
        request.targetPlayer = player;
        request.serverName = serverName;
        request.worldName = "nether";
        request.x = 7.5;
        request.y = 80;
        request.z = -3.25;
        request.yaw = 90;
        request.pitch = 10;
        return request;
    }

    @Test
    void pendingTeleportsForThisServerAreCarriedOutWhenThePlayerJoins() throws Exception {
        start();
        Player bob = server.join("Bob", at("world", 10, 64, -5));
        // The three request kinds arrive before their players join, so each one has to be kept
        // until that join.
        receive(MessageIdentifier.PENDING_TELEPORTATION, toPlayer("Alice", "Bob", "lobby"));
        // A map with whole numbers sends the short location record, which has no yaw or pitch.
        receive(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION, Map.of("targetPlayer", "Carol", "serverName", "lobby",
                "worldName", "nether", "x", 7, "y", 80, "z", -3));
        receive(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION_DETAILED, toLocation("Dan", "lobby"));

        Player alice = server.join("Alice");
        Player carol = server.join("Carol");
        Player dan = server.join("Dan");
        tick(2);

        assertEquals(bob.getLocation(), alice.getLocation());
        // The short record leaves pitch and yaw at 0.
        assertEquals("Location{world=nether,x=7.0,y=80.0,z=-3.0,pitch=0.0,yaw=0.0}", carol.getLocation().toString());
        assertEquals("Location{world=nether,x=7.5,y=80.0,z=-3.25,pitch=10.0,yaw=90.0}", dan.getLocation().toString());

        // Once Bob has left, his last position is used, not Bobby's, whose name begins with his.
        bob.quit();
        server.join("Bobby", at("nether", 0, 64, 0));
        // Erin's request targets Bob after he has quit. Bob's last known position, (10, 64, -5) in
        // world, is used.
        receive(MessageIdentifier.PENDING_TELEPORTATION, toPlayer("Erin", "Bob", "lobby"));
        Player erin = server.join("Erin");
        tick(2);
        assertEquals(at("world", 10, 64, -5).toString(), erin.getLocation().toString());
    }

    @Test
    void pendingTeleportsForAnotherServerAreDropped() throws Exception {
        start();
        server.join("Bob", at("world", 10, 64, -5));
        receive(MessageIdentifier.PENDING_TELEPORTATION, toPlayer("Alice", "Bob", "survival"));
        receive(MessageIdentifier.PENDING_TELEPORTATION_TO_LOCATION_DETAILED, toLocation("Dan", "survival"));

        Player alice = server.join("Alice", at("world", 0, 64, 0));
        Player dan = server.join("Dan", at("world", 0, 64, 0));
        tick(2);

        // Both players stay where they joined, because the requests named survival.
        assertEquals(at("world", 0, 64, 0).toString(), alice.getLocation().toString());
        assertEquals(at("world", 0, 64, 0).toString(), dan.getLocation().toString());
    }

    @Test
    void pendingTeleportExpiresAfterTheTimeoutButAnOlderTimerLeavesANewerRequestAlone() throws Exception {
        // The timeout is set to 10, and a request that has waited 10 ticks is gone.
        write("config.yml", "server-name: lobby\npending-teleport-timeout: 10\n");
        start();
        server.join("Bob", at("world", 10, 64, -5));
        Player carol = server.join("Carol", at("world", -20, 64, 20));

        receive(MessageIdentifier.PENDING_TELEPORTATION, toPlayer("Alice", "Bob", "lobby"));
        // Ten ticks pass before Alice joins, so the first request has expired and she stays at (0,
        // 64, 0).
        tick(10);
        Player alice = server.join("Alice", at("world", 0, 64, 0));
        tick(2);
        assertEquals(at("world", 0, 64, 0).toString(), alice.getLocation().toString());
        alice.quit();

        receive(MessageIdentifier.PENDING_TELEPORTATION, toPlayer("Alice", "Bob", "lobby"));
        tick(5);
        // The newer request, to Carol, comes 5 ticks after the one to Bob. When the older
        // request's 10 ticks end, the newer one is still there, and Alice lands on Carol.
        receive(MessageIdentifier.PENDING_TELEPORTATION, toPlayer("Alice", "Carol", "lobby"));
        tick(5);
        alice = server.join("Alice", at("world", 0, 64, 0));
        tick(2);
        assertEquals(carol.getLocation(), alice.getLocation());
    }
}
