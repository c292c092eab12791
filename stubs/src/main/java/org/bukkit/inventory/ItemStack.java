// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item; its name, lore and head owner are changed through a copy of its meta. */
public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy: changes count once it is set back with setItemMeta. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = ((Meta) meta).copy();
        return true;
    }

    private static final class Meta implements SkullMeta {
        private String displayName;
        private List<String> lore;
        private OfflinePlayer owner;

        Meta copy() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.lore = lore == null ? null : List.copyOf(lore);
            copy.owner = owner;
            return copy;
        }

        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { displayName = name; }
        @Override public List<String> getLore() { return lore; }
        @Override public void setLore(List<String> lines) { lore = lines == null ? null : List.copyOf(lines); }
        @Override public boolean setOwningPlayer(OfflinePlayer player) { owner = player; return true; }
    }
}
