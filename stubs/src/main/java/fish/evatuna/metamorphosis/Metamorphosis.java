// Stand-in for the Metamorphosis Kafka bridge. There is no broker: a record sent is written to the
// server log and, on the next tick, handed to this server's listeners as a KafkaReceiveEvent, as
// every server reading the topic gets it, this one included. A record from another server is
// delivered by firing the same event.
package fish.evatuna.metamorphosis;

import fish.evatuna.metamorphosis.kafka.KafkaReceiveEvent;

import org.bukkit.Bukkit;
import org.bukkit.Server;

public class Metamorphosis {
    /** Read as Metamorphosis.Companion.getInstance(), as a Kotlin companion object is. */
    public static final Companion Companion = new Companion();
    private static final Metamorphosis instance = new Metamorphosis();

    public void send(String key, String value) {
        Server server = Bukkit.getServer();
        server.console.accept("kafka " + key + " " + value);
        server.getScheduler().runTaskLater(null, () -> server.getPluginManager().callEvent(new KafkaReceiveEvent(key, value)), 1);
    }

    public static final class Companion {
        public Metamorphosis getInstance() {
            return instance;
        }
    }
}
