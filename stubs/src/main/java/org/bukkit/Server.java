// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server as plugins see it; standin.Console is the one implementation. */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    /** The online player of exactly that name, ignoring case, or null. */
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    Inventory createInventory(InventoryHolder owner, int size, String title);
}
