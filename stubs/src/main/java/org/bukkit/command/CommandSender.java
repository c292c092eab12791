// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: the console or a player. Components arrive through Audience. */
public interface CommandSender extends Audience {
    /** A message with legacy § formatting codes. */
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
}
