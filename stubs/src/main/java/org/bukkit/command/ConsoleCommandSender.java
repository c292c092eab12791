// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.command;

/** The server console, which holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
