// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a YAML file read with
// SnakeYAML, looked up by top-level key.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> read = new Yaml().load(reader);
            values = read == null ? Map.of() : read;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null when the key is missing.
     */
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    /**
     * 0 when the key is missing or not a number.
     */
    public long getLong(String path) {
        return values.get(path) instanceof Number number ? number.longValue() : 0L;
    }
}
