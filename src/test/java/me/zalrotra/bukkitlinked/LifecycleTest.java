/*
 * Covers what the plug-in does with its data folder. On enable it writes or reads config.yml and
 * players.json. While running it keeps the player cache in memory. On disable it writes the cache
 * back. The last test runs the save runnable directly on the test thread, to show which queued
 * snapshot it writes.
 */
package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.threads.PlayerInfoSaveRunnable;

import org.junit.jupiter.api.Test;

class LifecycleTest extends StandInServerTest {

    @Test
    void enablingWritesConfigAndPlayersFileAndTracksJoins() throws Exception {
        start();
        assertTrue(dataFile("config.yml").isFile());
        // With no players yet, the players file holds an empty JSON array.
        assertEquals("[]", Files.readString(dataFile("players.json").toPath()).strip());

        server.join("Alice");
        assertEquals("Alice", api().getOnlinePlayersInfo().get(0).getPlayerName());
    }

    @Test
    void configAndPlayersFileAreReadAndTheCacheIsWrittenBackOnDisable() throws Exception {
        // The files are written before start(), so the plug-in reads them while enabling.
        write("config.yml", "server-name: survival\npending-teleport-timeout: 5\n");
        // Saved online, but not on this server: loaded as offline.
        write("players.json", GSON.toJson(new PlayerInfo[] {remote("lobby", "Carol", 1000, true)}));
        start();
        // A move changes only the cache in memory, so only the save on disable writes it.
        server.join("Alice").move(at("world", 5, 64, 5));

        assertEquals("survival", api().getPlayerInfo("Alice").getServerName());
        assertFalse(api().getPlayerInfo("Carol").isOnline());
        // Carol is loaded as offline, and her updatedAt is set above the saved 1000.
        assertTrue(api().getPlayerInfo("Carol").getUpdatedAt() > 1000);

        // Stopping the server disables the plug-in, which writes the cache to players.json.
        server.stop();
        PlayerInfo[] saved = GSON.fromJson(Files.readString(dataFile("players.json").toPath()), PlayerInfo[].class);
        assertEquals(5, Arrays.stream(saved).filter(info -> info.getPlayerName().equals("Alice")).findFirst().orElseThrow().getX());
    }

    @Test
    void anEmptyPlayersFileStartsAnEmptyCache() throws Exception {
        // An empty players file is read as an empty cache rather than failing the enable.
        write("players.json", "");
        start();

        server.join("Alice");
        assertEquals("Alice", api().getPlayerInfo("Alice").getPlayerName());
    }

    @Test
    void saveThreadWritesTheNewestQueuedSnapshot() throws Exception {
        File file = new File(folder, "players.json");
        LinkedBlockingQueue<PlayerInfo[]> queue = new LinkedBlockingQueue<>();
        queue.add(new PlayerInfo[] {remote("lobby", "Old", 1, false)});
        queue.add(new PlayerInfo[] {remote("lobby", "New", 2, false)});

        // run() returns once it has written; it does not keep waiting on the queue here.
        new PlayerInfoSaveRunnable(file, queue, false).run();

        PlayerInfo[] saved = GSON.fromJson(Files.readString(file.toPath()), PlayerInfo[].class);
        // Two snapshots were queued, but only the newer one, "New", is written, and the queue is
        // left empty.
        assertEquals("New", saved[0].getPlayerName());
        assertTrue(queue.isEmpty());
    }
}
