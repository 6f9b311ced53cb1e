package com.dordavia;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads config.yml, messages.yml and guis.yml from the data folder, copying the defaults out of
 * the jar when a file is missing. Only config.yml is ever written back.
 */
public class ConfigManager {

    private final DordaVia plugin;
    private File configFile;
    private FileConfiguration config;
    private FileConfiguration messages;
    private FileConfiguration guis;

    public ConfigManager(DordaVia plugin) {
        this.plugin = plugin;
    }

    /**
     * (Re)loads all three files. Existing files are never overwritten by the defaults.
     */
    public void loadAll() {
        configFile = new File(plugin.getDataFolder(), "config.yml");
        config = load(configFile);
        messages = load(new File(plugin.getDataFolder(), "messages.yml"));
        guis = load(new File(plugin.getDataFolder(), "guis.yml"));
    }

    private FileConfiguration load(File f) {
        if (!f.exists()) {
            plugin.saveResource(f.getName(), false);
        }
        return YamlConfiguration.loadConfiguration(f);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getGuis() {
        return guis;
    }

    /**
     * Returns the coloured message at the path. A missing key shows the path itself.
     */
    public String getMessage(String path) {
        return Utils.color(messages.getString(path, path));
    }

    /**
     * Reads features.&lt;name&gt;, true when absent.
     */
    public boolean isFeatureEnabled(String name) {
        return config.getBoolean("features." + name, true);
    }

    /**
     * Reads admin-actions.&lt;name&gt;.enabled, true when absent. The name uses dashes, e.g.
     * tp-join.
     */
    public boolean isAdminActionEnabled(String name) {
        return config.getBoolean("admin-actions." + name + ".enabled", true);
    }

    /**
     * Reads admin-actions.&lt;name&gt;.confirm, false when absent.
     */
    public boolean isConfirmRequired(String name) {
        return config.getBoolean("admin-actions." + name + ".confirm", false);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Sets a value in config.yml and saves the file at once. A failed save is logged, and the
     * value stays set in memory.
     */
    public void setConfigValue(String path, Object value) {
        config.set(path, value);
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public String getDateFormat() {
        return config.getString("date-format", "yyyy-MM-dd HH:mm:ss");
    }

    public String getTimezone() {
        return config.getString("timezone", "UTC");
    }
}
