/*
 * Replaces tab completions with online player names from the plugin API, filtered by the word
 * being typed, when every existing suggestion is the exact name of a player on this server.
 * Completion is left alone for the bare /tl or /tunaland command and for the subcommands listed in
 * the ignore set.
 */
package me.zalrotra.bukkitlinked.listeners;

import java.util.HashSet;

import me.zalrotra.bukkitlinked.BukkitLinked;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.util.Pair;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.TabCompleteEvent;

public class UsernameAutoCompleter implements Listener {
    /**
     * Pairs of command and first argument whose completion stays untouched; each pair is checked
     * against the first two space-separated words of the buffer.
     */
    private final HashSet<Pair<String, String>> ignoreAutoComplete = new HashSet<>();
    private final BukkitLinked bukkitLinked;

    public UsernameAutoCompleter(BukkitLinked pl) {
        bukkitLinked = pl;

        // Ignore autocomplete for these TunaLand commands
        ignoreAutoComplete.add(new Pair<>("/tl", "accept"));
        ignoreAutoComplete.add(new Pair<>("/tl", "deny"));
        ignoreAutoComplete.add(new Pair<>("/tl", "banlist"));
        ignoreAutoComplete.add(new Pair<>("/tl", "setspawn"));
        ignoreAutoComplete.add(new Pair<>("/tl", "spawn"));
        ignoreAutoComplete.add(new Pair<>("/tl", "leave"));
        ignoreAutoComplete.add(new Pair<>("/tl", "visit"));
        ignoreAutoComplete.add(new Pair<>("/tl", "delete"));

        ignoreAutoComplete.add(new Pair<>("/tunaland", "accept"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "deny"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "banlist"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "setspawn"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "spawn"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "leave"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "visit"));
        ignoreAutoComplete.add(new Pair<>("/tunaland", "delete"));
    }

    @EventHandler
    public void onAutoCompleteEvent(TabCompleteEvent e) {
        if (e.isCancelled()) return;

        for (var suggestion: e.getCompletions()) {
            // If any suggestion is not the exact name of an online local player, the handler stops
            // and the suggestions stay unchanged; an empty list passes this check.
            if (bukkitLinked.getServer().getPlayerExact(suggestion) == null) return;
        }

        var args = e.getBuffer().split(" ");

        //Don't modify first argument
        if (e.getBuffer().replaceAll(" ", "").equalsIgnoreCase("/tl")) return;
        if (e.getBuffer().replaceAll(" ", "").equalsIgnoreCase("/tunaland")) return;

        //Ignore certain commands
        if (args.length >= 2 && ignoreAutoComplete.contains(new Pair<>(args[0], args[1]))) return;

        // String.split drops trailing empty strings, so for "/tl invite " args is ["/tl","invite"]
        // and this word is "invite"; the endsWith check in the filter then keeps every name. For
        // "/tl invite Al" the word is "Al", and only names starting with "al", ignoring case, are
        // kept.
        String currentTypingWord = args[args.length-1];

        var players = bukkitLinked.getApi().getOnlinePlayersInfo().stream()
                .map(PlayerInfo::getPlayerName)
                .filter(playerName ->
                        playerName.toLowerCase().startsWith(currentTypingWord.toLowerCase())
                        || e.getBuffer().endsWith(" "))
                .toList();

        e.setCompletions(players);
    }
}
