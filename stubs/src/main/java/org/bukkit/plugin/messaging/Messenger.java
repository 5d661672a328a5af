// Stand-in for Paper's org.bukkit.plugin.messaging.Messenger: which plug-in may send on which
// plugin-message channel.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Map<JavaPlugin, Set<String>> outgoing = new HashMap<>();

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        // Unlike Paper, this stub never validates or rejects channel names.
        outgoing.computeIfAbsent(plugin, key -> new HashSet<>()).add(channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }
}
