// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player has joined; fired on the main thread. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
