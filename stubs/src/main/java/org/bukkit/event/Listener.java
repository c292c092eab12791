// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.event;

/** Holds event handlers: public methods marked with EventHandler taking one event. */
public interface Listener {
}
