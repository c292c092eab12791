// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Items dragged across slots of an open inventory. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final Inventory inventory;
    private boolean cancelled;

    public InventoryDragEvent(Inventory inventory) { this.inventory = inventory; }

    public Inventory getInventory() { return inventory; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
