/*
 * Tab completion offers the names of online players across the network, except in the listed
 * tunaland cases, which offer only players on this server.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import me.zalrotra.bukkitlinked.pluginmessaging.MessageIdentifier;

import org.junit.jupiter.api.Test;

class TabCompleteTest extends StandInServerTest {

    @Test
    void playerNamesAreCompletedNetworkWide() throws Exception {
        start();
        server.join("Alice");
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Bob", 1000, true));
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Barney", 1000, false));

        // Barney's record is offline, so he is not offered, and the completion filters by prefix.
        assertEquals(List.of("Bob"), server.tabComplete("/msg b"));
        assertEquals(List.of("Alice", "Bob"), server.tabComplete("/msg ").stream().sorted().toList());
    }

    @Test
    void tunalandCommandsAndTheirFirstArgumentKeepTheirOwnCompletions() throws Exception {
        start();
        server.join("Alice");
        receive(MessageIdentifier.UPDATE_PLAYERINFO, remote("survival", "Bob", 1000, true));

        // These cases offer only Alice, the player here. "/tl invite " also offers Bob, who is on
        // survival.
        assertEquals(List.of("Alice"), server.tabComplete("/tl "));
        assertEquals(List.of("Alice"), server.tabComplete("/tunaland visit "));
        assertEquals(List.of("Alice", "Bob"), server.tabComplete("/tl invite ").stream().sorted().toList());
    }
}
