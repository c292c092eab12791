// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command a plugin declares in its plugin.yml. */
public final class PluginCommand extends Command {
    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, String permission) {
        super(name);
        this.usage = usage;
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("§cYou do not have permission to use /" + getName() + ".");
        return false;
    }

    /** Checks the permission, runs the executor and sends the usage when it returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermission(sender)) return true;
        if (executor != null && executor.onCommand(sender, this, label, args)) return true;
        if (usage != null) for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return false;
    }

    /** Asks the tab completer; without one, online names that start with the last word. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) return List.of();
        if (completer != null) return completer.onTabComplete(sender, this, alias, args);
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
