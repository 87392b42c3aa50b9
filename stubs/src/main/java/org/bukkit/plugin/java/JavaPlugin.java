// Bukkit API stand-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private Server server;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    @SuppressWarnings("unchecked")
    public final void init(Server server, File pluginsFolder, Map<String, Object> description) {
        String name = (String) description.get("name");
        this.server = server;
        this.dataFolder = new File(pluginsFolder, name);
        this.logger = Logger.getLogger(name);
        ((Map<String, Map<String, List<String>>>) description.get("commands")).forEach((label, properties) -> {
            // No executor by default here; Bukkit's PluginCommand falls back to the plugin's
            // onCommand.
            Command command = new Command();
            commands.put(label, command);
            properties.getOrDefault("aliases", List.of()).forEach(alias -> commands.put(alias, command));
        });
    }

    public void onEnable() {}
    public void onDisable() {}
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public Command getCommand(String name) { return commands.get(name); }
    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    public YamlConfiguration getConfig() {
        if (config == null) {
            // No defaults are set here; Bukkit adds the jar's config.yml as defaults.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Cannot save config.yml: " + e);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = getResource("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                logger.severe("Cannot save config.yml: " + e);
            }
        }
    }
}
