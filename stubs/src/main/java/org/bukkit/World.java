// Stand-in for Paper's org.bukkit.World: a named world with an id. No renderer, so sounds and
// particles are dropped.
package org.bukkit;

import java.util.UUID;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location location, int count) {
    }
}
