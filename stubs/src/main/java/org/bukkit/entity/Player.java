// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();
    /** Disconnects the player with a screen of § formatted lines. */
    void kickPlayer(String message);
    void openInventory(Inventory inventory);
}
