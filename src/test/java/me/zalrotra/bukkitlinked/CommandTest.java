/*
 * Runs the /bukkitlinked command as the console, whose output goes to the log, and as a player who
 * is not an operator and gets no reply.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends StandInServerTest {

    @Test
    void opGetsLastUpdateOnlinePlayersByServerAndPlayerInfo() throws Exception {
        start();
        server.join("Alice");
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Bob", System.currentTimeMillis(), true));
        // Clearing the log drops the join and record lines, so log.get(0) is the command's first
        // line.
        log.clear();

        server.dispatchCommand(server.consoleSender, "bukkitlinked");
        assertTrue(log.get(0).startsWith("Last updated at "));
        // The fourth line of the help lists the online subcommand.
        assertEquals("/bukkitlinked online - show online players", log.get(3));

        log.clear();
        server.dispatchCommand(server.consoleSender, "bukkitlinked online");
        // Each server's line lists its players, each followed by ", ", then a newline.
        assertTrue(log.contains("lobby: Alice, \n"));
        assertTrue(log.contains("survival: Bob, \n"));

        log.clear();
        // The name given to info is matched regardless of case.
        server.dispatchCommand(server.consoleSender, "bukkitlinked info bob");
        assertTrue(log.get(0).contains("playerName=Bob,\n\tserverName=survival"));

        log.clear();
        server.dispatchCommand(server.consoleSender, "bukkitlinked info nobody");
        assertTrue(log.get(0).startsWith("Could not find nobody."));
    }

    @Test
    void nonOpGetsNothing() throws Exception {
        start();
        Player alice = server.join("Alice");

        server.dispatchCommand(alice, "bukkitlinked info Alice");

        // The player gets no messages at all, not even a refusal.
        assertTrue(alice.messages.isEmpty());
    }
}
