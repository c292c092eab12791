// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** The meta of a player head. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
