// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returning false sends the command's usage to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
