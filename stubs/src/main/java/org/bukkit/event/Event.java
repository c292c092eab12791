// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.event;

/** Something that happened, handed to each listener's handler for its class. */
public abstract class Event {
}
