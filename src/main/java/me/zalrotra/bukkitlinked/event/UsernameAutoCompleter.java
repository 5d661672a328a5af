/*
 * Replaces tab-completion suggestions with the player names from the plugin API's online-player
 * info. It does this only when every existing suggestion is the exact name of a player online on
 * this server, so other completions stay as they were. It does no prefix filtering.
 */
package me.zalrotra.bukkitlinked.event;

import me.zalrotra.bukkitlinked.BukkitLinked;
import me.zalrotra.bukkitlinked.models.PlayerInfo;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.TabCompleteEvent;

public class UsernameAutoCompleter implements Listener {
    private final BukkitLinked bukkitLinked;

    public UsernameAutoCompleter(BukkitLinked pl) {
        bukkitLinked = pl;
    }

    @EventHandler
    public void onAutoCompleteEvent(TabCompleteEvent e) {
        if (e.isCancelled()) return;

        for (var suggestion: e.getCompletions()) {
            if (bukkitLinked.getServer().getPlayerExact(suggestion) == null) return;
        }

        var players = bukkitLinked.getApi().getOnlinePlayersInfo().stream()
                .map(PlayerInfo::getPlayerName)
                .toList();

        e.setCompletions(players);
    }
}
