// Stand-in for Paper's org.bukkit.Sound, with the one sound that BukkitLinked plays.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT
}
