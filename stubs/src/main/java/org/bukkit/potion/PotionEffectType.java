// Stand-in for Paper's org.bukkit.potion.PotionEffectType, with the one effect that BukkitLinked
// gives.
package org.bukkit.potion;

public enum PotionEffectType {
    SLOW
}
