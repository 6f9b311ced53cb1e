/*
 * Plugin entry point. On enable it loads the config, starts the database, builds the player-data,
 * GUI, command and listener objects, and binds them to three commands and the event bus. Other
 * classes reach these shared objects through the getters or the static instance. On disable,
 * online players are saved before the database shuts down.
 */
package com.dordavia;

import org.bukkit.plugin.java.JavaPlugin;

public class DordaVia extends JavaPlugin {

    /**
     * Null until onEnable runs, and it is set before any manager is built.
     */
    private static DordaVia instance;
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private PlayerDataManager playerDataManager;
    private GUIManager guiManager;
    private AdminGUIManager adminGUIManager;
    private CommandHandler commandHandler;
    private ListenerHandler listenerHandler;

    @Override
    public void onEnable() {
        instance = this;

        // The config is loaded and the database initialized first, so both are ready before the
        // handlers that call into them are registered below.
        configManager = new ConfigManager(this);
        configManager.loadAll();

        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();

        playerDataManager = new PlayerDataManager(this);
        guiManager = new GUIManager(this);
        adminGUIManager = new AdminGUIManager(this);

        commandHandler = new CommandHandler(this);
        listenerHandler = new ListenerHandler(this);

        // getCommand returns null for a command missing from plugin.yml. upreload gets an executor
        // but no tab completer.
        getCommand("dordavia").setExecutor(commandHandler);
        getCommand("dordavia").setTabCompleter(commandHandler);
        getCommand("upadmin").setExecutor(commandHandler);
        getCommand("upadmin").setTabCompleter(commandHandler);
        getCommand("upreload").setExecutor(commandHandler);

        // The listener is registered last, so no event reaches it before every getter it uses
        // returns a built manager.
        getServer().getPluginManager().registerEvents(listenerHandler, this);

        getLogger().info("DordaVia enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable after an enable that stopped early. Players are saved
        // before shutdown because handleQuit writes synchronously to the database.
        if (playerDataManager != null) {
            playerDataManager.saveAllOnline();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        getLogger().info("DordaVia disabled.");
    }

    public static DordaVia getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public GUIManager getGuiManager() {
        return guiManager;
    }

    public AdminGUIManager getAdminGUIManager() {
        return adminGUIManager;
    }

    public CommandHandler getCommandHandler() {
        return commandHandler;
    }

    public ListenerHandler getListenerHandler() {
        return listenerHandler;
    }

    /**
     * The steps run in this order: config, then a database restart, then clearCache. That way
     * clearCache's saves go through the freshly initialized database. The frozen, god, muted and
     * vanished sets are kept.
     */
    public void reload() {
        configManager.loadAll();
        databaseManager.shutdown();
        databaseManager.initialize();
        playerDataManager.clearCache();
    }

    /**
     * Returns true only if that class resolves on the classpath.
     */
    public boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
