/*
 * Connects this plugin's command handlers to the commands declared in plugin.yml, and can also
 * rewrite the server's command table so a fixed set of punishment names resolves to this plugin.
 * The constructor does the binding straight away. overrideConflictingCommands reaches the server's
 * command map by reflection, finds its knownCommands map through getKnownCommandsField, and
 * replaces or fills the bare-name entries for each listed name. Any failure during the override is
 * logged and does not stop the plugin.
 */
package com.draletor.lightbans.manager;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.command.AltCommand;
import com.draletor.lightbans.command.BanCommand;
import com.draletor.lightbans.command.BanHistoryCommand;
import com.draletor.lightbans.command.BlacklistCommand;
import com.draletor.lightbans.command.CheckCommand;
import com.draletor.lightbans.command.HistoryCommand;
import com.draletor.lightbans.command.IpBanCommand;
import com.draletor.lightbans.command.KickCommand;
import com.draletor.lightbans.command.LightBansCommand;
import com.draletor.lightbans.command.MuteCommand;
import com.draletor.lightbans.command.MuteIpCommand;
import com.draletor.lightbans.command.PunishmentsCommand;
import com.draletor.lightbans.command.SoftBanCommand;
import com.draletor.lightbans.command.StaffLogsCommand;
import com.draletor.lightbans.command.TempBanCommand;
import com.draletor.lightbans.command.TempMuteCommand;
import com.draletor.lightbans.command.UnbanCommand;
import com.draletor.lightbans.command.UnblacklistCommand;
import com.draletor.lightbans.command.UnmuteCommand;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Binds executors to the commands declared in plugin.yml
 * and force-overrides conflicting command names from other plugins.
 */
public class CommandManager {

    /**
     * Used to look up the plugin's declared commands and its logger.
     */
    private final LightBans plugin;

    // Command names that we need to take priority over other plugins
    private static final List<String> CONFLICTING_COMMANDS = Arrays.asList(
        "ban", "tempban", "ipban", "mute", "tempmute", "muteip",
        "kick", "softban", "blacklist", "unban", "unmute", "unblacklist"
    );

    public CommandManager(LightBans plugin) {
        this.plugin = plugin;
        // Handlers are bound during construction, so the commands work as soon as this object
        // exists.
        registerAll();
    }

    private void registerAll() {
        register("alt", new AltCommand(plugin));
        register("ban", new BanCommand(plugin));
        register("tempban", new TempBanCommand(plugin));
        register("ipban", new IpBanCommand(plugin));
        register("mute", new MuteCommand(plugin));
        register("tempmute", new TempMuteCommand(plugin));
        register("muteip", new MuteIpCommand(plugin));
        register("kick", new KickCommand(plugin));
        register("softban", new SoftBanCommand(plugin));
        register("blacklist", new BlacklistCommand(plugin));
        register("unban", new UnbanCommand(plugin));
        register("unmute", new UnmuteCommand(plugin));
        register("unblacklist", new UnblacklistCommand(plugin));
        register("history", new HistoryCommand(plugin));
        register("check", new CheckCommand(plugin));
        register("lstafflogs", new StaffLogsCommand(plugin));
        register("banhistory", new BanHistoryCommand(plugin));
        register("punishments", new PunishmentsCommand(plugin));
        register("lightbans", new LightBansCommand(plugin));
    }

    // Helper to set executor and tab completer on a command declared in plugin.yml
    private <T extends CommandExecutor & TabCompleter> void register(String name, T handler) {
        // Bukkit returns null for a name that plugin.yml does not declare. That name is then
        // skipped with a warning rather than causing a NullPointerException.
        PluginCommand cmd = plugin.getCommand(name);
        if (cmd != null) {
            // The bound on T makes the same object both the executor and the tab completer, so one
            // instance serves both roles for a command.
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        } else {
            plugin.getLogger().warning("Command '" + name + "' not found in plugin.yml!");
        }
    }

    /**
     * Forcefully override conflicting commands so LightBans takes priority.
     * Uses reflection to access Bukkit's internal command map.
     */
    public void overrideConflictingCommands() {
        // Any reflection failure in this block, including an exception thrown by syncCommands,
        // lands in the outer catch.
        try {
            // Get the SimpleCommandMap via reflection
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            // getDeclaredField looks only at the server's own runtime class and not its
            // superclasses. If that class lacks the field, the override is abandoned and logged.
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());

            // Get the knownCommands dictionary
            Field knownCommandsField = getKnownCommandsField(commandMap);
            knownCommandsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

            // Counts only names taken over from another owner; names that had no entry are filled
            // but not counted.
            int overridden = 0;
            for (String cmdName : CONFLICTING_COMMANDS) {
                PluginCommand lightBansCmd = plugin.getCommand(cmdName);
                // Only names that plugin.yml declares can be installed, because the PluginCommand
                // is taken from there.
                if (lightBansCmd == null) continue;

                // The lookup uses the bare name only, so prefixed entries such as "essentials:ban"
                // are never checked here.
                Command existing = knownCommands.get(cmdName);
                // && binds tighter than ||, so this replaces either a non-plugin command (for
                // example a built-in "ban") or a plugin command whose owner name is not
                // "LightBans". An entry already owned by LightBans matches neither branch and is
                // left untouched.
                if (existing != null && !(existing instanceof PluginCommand) || 
                    (existing instanceof PluginCommand && !"LightBans".equals(((PluginCommand) existing).getPlugin().getName()))) {
                    
                    // Non-plugin commands have no owning plugin, so they keep the "unknown" label.
                    String owner = "unknown";
                    if (existing instanceof PluginCommand) {
                        owner = ((PluginCommand) existing).getPlugin().getName();
                    }
                    
                    // Remove the old command and register ours
                    knownCommands.remove(cmdName);
                    // Namespaced versions like "essentials:ban" are left in place
                    knownCommands.entrySet().removeIf(entry -> false);
                    
                    // Maps the bare name to this plugin's command object, so typing "/ban" now
                    // reaches BanCommand.
                    knownCommands.put(cmdName, lightBansCmd);
                    overridden++;
                } else if (existing == null) {
                    // A name with no existing entry is filled in so it resolves to this plugin.
                    knownCommands.put(cmdName, lightBansCmd);
                }
            }

            // Sync commands to players where the server supports it
            try {
                // getMethod also searches inherited public methods. If none exists, the inner
                // catch ignores it and the table changes remain in place.
                Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
            } catch (NoSuchMethodException e) {
                // Server has no syncCommands method
            }

        } catch (Exception e) {
            // The error is logged instead of rethrown, so a failed override leaves normal plugin
            // startup unaffected.
            plugin.getLogger().severe("Failed to override conflicting commands: " + e.getMessage());
            plugin.getLogger().severe("Commands from other plugins (e.g. Essentials) may take priority.");
            e.printStackTrace();
        }
    }

    /**
     * Tries three lookups in turn and throws only when all of them fail. The caller catches that
     * exception and logs it.
     */
    private Field getKnownCommandsField(CommandMap commandMap) throws NoSuchFieldException {
        // Try to find it in the CommandMap class hierarchy
        Class<?> clazz = commandMap.getClass();
        // getDeclaredField sees only a class's own fields, so the loop climbs superclasses until
        // getSuperclass returns null.
        while (clazz != null) {
            try {
                return clazz.getDeclaredField("knownCommands");
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        // Fallback: try the superclass of CraftCommandMap
        try {
            // If this class is absent, or its superclass has no such field, the exception falls
            // through to the last lookup below.
            Class<?> simpleCmdMap = Class.forName("org.bukkit.craftbukkit.command.CraftCommandMap");
            return simpleCmdMap.getSuperclass().getDeclaredField("knownCommands");
        } catch (Exception e) {
            // Last resort: search the server's command map class hierarchy
            try {
                // Reads the server's commandMap field again and walks that object's class
                // hierarchy in the same way as the first loop.
                Object craftServer = Bukkit.getServer();
                Field craftCmdMapField = craftServer.getClass().getDeclaredField("commandMap");
                craftCmdMapField.setAccessible(true);
                Object cmdMap = craftCmdMapField.get(craftServer);
                Class<?> craftClass = cmdMap.getClass();
                while (craftClass != null) {
                    try {
                        return craftClass.getDeclaredField("knownCommands");
                    } catch (NoSuchFieldException ex) {
                        craftClass = craftClass.getSuperclass();
                    }
                }
            } catch (Exception ex) { /* ignore */ }
            // Reached only after all three lookups have failed.
            throw new NoSuchFieldException("Could not find 'knownCommands' field in " + commandMap.getClass().getName());
        }
    }
}
