// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit;

/** Item kinds. */
public enum Material {
    ARROW,
    BARRIER,
    PAPER,
    PLAYER_HEAD
}
