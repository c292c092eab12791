// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** A player joined on the console; what he is sent is printed under his name. */
public final class OnlinePlayer implements Player {
    private final Console console;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private Inventory menu;

    OnlinePlayer(Console console, String name, UUID id, InetSocketAddress address) {
        this.console = console;
        this.name = name;
        this.id = id;
        this.address = address;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean hasPermission(String permission) { return console.isOp(name); }
    @Override public void sendMessage(String message) { console.print("[" + name + "] " + Console.plain(message)); }
    @Override public void sendMessage(Component message) { console.print("[" + name + "] " + Console.plain(message)); }

    @Override
    public void kickPlayer(String message) {
        console.leave(this);
        console.print("[kicked " + name + "] " + Console.plain(message));
    }

    /** Opens the menu and prints it: its title, then each item's slot, name and lore. */
    @Override
    public void openInventory(Inventory inventory) {
        menu = inventory;
        console.print("[menu " + name + "] " + Console.plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            var item = inventory.getItem(slot);
            if (item == null) continue;
            var meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  " + slot + ": " + (meta.getDisplayName() == null ? item.getType() : meta.getDisplayName()));
            if (meta.getLore() != null) for (String lore : meta.getLore()) line.append(" | ").append(lore);
            console.print(Console.plain(line.toString()));
        }
    }

    /** The menu open before the player, or null. */
    public Inventory menu() { return menu; }

    void closeMenu() { menu = null; }
}
