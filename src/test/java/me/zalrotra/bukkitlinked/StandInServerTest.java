package me.zalrotra.bukkitlinked;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.zalrotra.bukkitlinked.api.BukkitLinkedAPI;
import me.zalrotra.bukkitlinked.models.PlayerInfo;
import me.zalrotra.bukkitlinked.threads.PlayerInfoSaveRunnable;

import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in on the stand-in server as Paper would: loaded from its plugin.yml, enabled, and
 * driven by players, records and ticks.
 */
abstract class StandInServerTest {
    static final Gson GSON = new Gson();

    @TempDir
    File folder;
    Server server;
    BukkitLinked plugin;
    /** The server log: messages, and "kafka KEY VALUE" for each record sent. */
    final List<String> log = new ArrayList<>();

    File dataFile(String name) {
        return new File(folder, "plugins/BukkitLinked/" + name);
    }

    void write(String name, String content) throws IOException {
        dataFile(name).getParentFile().mkdirs();
        Files.writeString(dataFile(name).toPath(), content);
    }

    void start() throws ReflectiveOperationException {
        server = new Server(folder, "world", "nether");
        server.console = log::add;
        plugin = (BukkitLinked) server.loadPlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stop() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
        // Disabling must end the plug-in's save thread, or it would hold up the server's exit.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains(PlayerInfoSaveRunnable.class.getName())));
    }

    BukkitLinkedAPI api() {
        return BukkitLinked.getInstance().getApi();
    }

    Location at(String world, double x, double y, double z) {
        return new Location(server.getWorld(world), x, y, z);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** The values of the records sent under this key, oldest first. */
    List<String> sent(String key) {
        String prefix = "kafka " + key + " ";
        return log.stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).toList();
    }

    /** Delivers a record as if another server had sent it. */
    void receive(String key, Object value) {
        String json = value instanceof String text ? text : GSON.toJson(value);
        server.getPluginManager().callEvent(new KafkaReceiveEvent(key, json));
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static PlayerInfo remote(String serverName, String name, long updatedAt, boolean online) {
        return new PlayerInfo(serverName, uuid(name).toString(), name, "127.0.0.1", updatedAt, 0, online, false, "world", 1, 70, 2);
    }
}
