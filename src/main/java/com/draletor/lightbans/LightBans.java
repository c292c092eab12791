/*
 * Bootstraps the plugin and holds its shared managers. On enable it builds the five managers, each
 * handed this plugin instance, defers command overriding by one tick, registers the connection and
 * chat listeners, expires lapsed punishments and logs the startup time. Other classes reach the
 * managers only through the getters below, which return null until onEnable has assigned them. On
 * disable only the database manager is shut down.
 */
package com.draletor.lightbans;

import com.draletor.lightbans.listener.ChatListener;
import com.draletor.lightbans.listener.ConnectionListener;
import com.draletor.lightbans.manager.CommandManager;
import com.draletor.lightbans.manager.ConfigManager;
import com.draletor.lightbans.manager.DatabaseManager;
import com.draletor.lightbans.manager.PunishmentManager;
import com.draletor.lightbans.manager.SoundManager;

import org.bukkit.plugin.java.JavaPlugin;

public class LightBans extends JavaPlugin {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private SoundManager soundManager;
    private PunishmentManager punishmentManager;
    private CommandManager commandManager;

    @Override
    public void onEnable() {
        // Taken before any manager is built, so the logged elapsed time covers the whole enable
        // sequence.
        long startTime = System.currentTimeMillis();

        // Initialise managers
        configManager = new ConfigManager(this);
        // Managers are built in this order, so a manager's constructor can only reach, through the
        // getters, managers created on earlier lines.
        databaseManager = new DatabaseManager(this);
        soundManager = new SoundManager(this);
        punishmentManager = new PunishmentManager(this);
        commandManager = new CommandManager(this);

        // Override conflicting commands one tick later
        getServer().getScheduler().runTaskLater(this,
                () -> commandManager.overrideConflictingCommands(), 1L);

        // Register event listeners
        getServer().getPluginManager().registerEvents(new ConnectionListener(this), this);
        // Listeners are registered after every manager field is assigned, so their handlers find
        // the getters populated.
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // Expire punishments that have lapsed
        databaseManager.expireOldPunishments();

        // Milliseconds between the start of onEnable and this point.
        long elapsed = System.currentTimeMillis() - startTime;
        getLogger().info("LightBans v" + getDescription().getVersion()
                + " enabled in " + elapsed + "");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that follows an onEnable which threw before this field
        // was assigned.
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
    }

    // ── Accessors ──────────────────────────────────────────────────────────

    public ConfigManager getConfigManager() { return configManager; }

    public DatabaseManager getDatabaseManager() { return databaseManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public PunishmentManager getPunishmentManager() { return punishmentManager; }

    public CommandManager getCommandManager() { return commandManager; }
}
