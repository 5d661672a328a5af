// Stand-in for Metamorphosis's KafkaReceiveEvent: one record, its key and its JSON value.
package fish.evatuna.metamorphosis.kafka;

import org.bukkit.event.Event;

public class KafkaReceiveEvent extends Event {
    private final String key;
    private final String value;

    public KafkaReceiveEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
