// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin loaded from a jar: its data folder is plugins/name, its resources are those of the jar. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private URLClassLoader jar;
    private String name;
    private String version;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;
    private boolean enabled;

    /** Stand-in: the console hands the plugin what it read from plugin.yml before enabling it. */
    public final void init(Server server, URLClassLoader jar, String name, String version, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.jar = jar;
        this.name = name;
        this.version = version;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override public final String getName() { return name; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Logger getLogger() { return Logger.getLogger(name); }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }

    /** The command of that name declared in plugin.yml, or null. */
    public PluginCommand getCommand(String command) { return commands.get(command); }

    /** Enables (onEnable) or disables (onDisable) the plugin; PluginManager calls this. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        getLogger().info((enable ? "Enabling " : "Disabling ") + name + " v" + version);
        if (enable) onEnable();
        else onDisable();
    }

    /** The file of that name inside the plugin jar, or null. */
    public InputStream getResource(String file) {
        URL url = jar.findResource(file);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file of the jar into the data folder, unless it is there already and replace is false. */
    public void saveResource(String file, boolean replace) {
        File target = new File(dataFolder, file);
        try (InputStream in = getResource(file)) {
            if (in == null) throw new IllegalArgumentException("The plugin jar holds no " + file);
            if (target.exists() && !replace) return;
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** config.yml of the data folder, with the jar's copy answering for keys it lacks. */
    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }
}
