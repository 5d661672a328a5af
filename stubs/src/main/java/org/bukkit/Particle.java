// Stand-in for Paper's org.bukkit.Particle, with the one particle that BukkitLinked shows.
package org.bukkit;

public enum Particle {
    PORTAL
}
