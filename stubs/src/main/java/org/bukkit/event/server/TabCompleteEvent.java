// Stand-in for Paper's org.bukkit.event.server.TabCompleteEvent: the typed buffer and the
// completions that will be offered.
package org.bukkit.event.server;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TabCompleteEvent extends Event implements Cancellable {
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    public TabCompleteEvent(String buffer, List<String> completions) {
        this.buffer = buffer;
        this.completions = completions;
    }

    public String getBuffer() {
        return buffer;
    }

    public List<String> getCompletions() {
        return completions;
    }

    /**
     * Takes a null list without a check, unlike Bukkit, which rejects it.
     */
    public void setCompletions(List<String> completions) {
        this.completions = completions;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
