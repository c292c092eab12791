// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** The completions of the last of args, which is empty when the line ends in a space. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
