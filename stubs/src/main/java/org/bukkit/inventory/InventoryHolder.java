// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.inventory;

/** What an inventory belongs to; plugins tell their menus apart by it. */
public interface InventoryHolder {
    Inventory getInventory();
}
