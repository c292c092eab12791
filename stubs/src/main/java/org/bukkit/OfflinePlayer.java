// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();
}
