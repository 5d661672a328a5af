// The stand-in server's start: loads a plug-in jar (or every jar of a plugins/ folder) into a
// server folder, enables it and ticks 20 times a second on the main thread. Lines read from
// standard input are carried out on that thread between ticks; "stop", or the end of the input,
// disables the plug-ins and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent;

import org.bukkit.entity.Player;

public final class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private Console() {
    }

    /**
     * Arguments: the plug-in jar or a plugins/ folder, then the server folder.
     */
    public static void main(String[] args) throws Exception {
        File source = new File(args[0]);
        Server server = new Server(new File(args[1]), "world", "world_nether", "world_the_end");
        server.console = System.out::println;
        File[] jars = source.isDirectory() ? source.listFiles((dir, name) -> name.endsWith(".jar")) : new File[] {source};
        for (File jar : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader()));
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += TICK_NANOS;
            } else if (line.equals("stop")) {
                break;
            } else if (!line.isEmpty()) {
                try {
                    carryOut(server, line);
                } catch (RuntimeException e) {
                    System.out.println("Could not carry out '" + line + "': " + e);
                }
            }
        }

        server.stop();
        System.exit(0);
    }

    private static void carryOut(Server server, String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            // Unlike Paper, where a player joins only through a client connection, a console line
            // here makes a player join, with an optional world and three coordinates after the
            // name.
            case "join" -> {
                if (words.length >= 6) {
                    server.join(words[1], location(server.getWorld(words[2]), words, 3));
                } else {
                    server.join(words[1]);
                }
            }
            case "quit" -> player(server, words[1]).quit();
            case "move" -> {
                Player player = player(server, words[1]);
                player.move(location(player.getWorld(), words, 2));
            }
            case "tab" -> {
                player(server, words[1]);
                System.out.println(server.tabComplete(line.split(" ", 3)[2]));
            }
            case "as" -> server.dispatchCommand(player(server, words[1]), line.split(" ", 3)[2]);
            case "kafka" -> {
                String[] record = line.split(" ", 3);
                server.getPluginManager().callEvent(new KafkaReceiveEvent(record[1], record[2]));
            }
            default -> {
                if (!server.dispatchCommand(server.consoleSender, line)) {
                    System.out.println("Unknown command: " + words[0]);
                }
            }
        }
    }

    /**
     * The location in the world at the three coordinates that begin at words[first].
     */
    private static Location location(World world, String[] words, int first) {
        return new Location(world, Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]), Double.parseDouble(words[first + 2]));
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }
}
