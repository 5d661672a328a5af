// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the base of a plug-in, set up by
// Server.loadPlugin from its plugin.yml, with plugins/<name>/ as data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private ClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /**
     * Reads plugin.yml through the loader and builds its main class; the caller enables it.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml");
            }
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Class<?> main = Class.forName((String) description.get("main"), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.server = server;
        plugin.loader = loader;
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.logger = Logger.getLogger(name);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commands.forEach((command, properties) -> plugin.commands.put(command.toLowerCase(),
                new PluginCommand(command, properties == null ? null : (String) properties.get("usage"))));
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Fails when config.yml is missing and takes no defaults from the jar, whereas Bukkit
            // gives an empty configuration with the jar's config.yml as defaults.
            config = new FileConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /**
     * Copies a resource of the plug-in into its data folder; a file that exists is kept unless
     * replace is true.
     */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        // Returns without a log line, where Bukkit warns that the file exists; Bukkit also looks
        // up the resource first, so a missing one fails even then.
        if (out.exists() && !replace) {
            return;
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
