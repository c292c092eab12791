/*
 * Opens a read-only style chest view that lists every active punishment as a player head, for
 * players who pass the permission check. onCommand rejects non-player senders and players without
 * permission, then asks the database manager for all active punishments and gets the result back
 * as a future. Both the success and failure paths use the scheduler to go back to the main server
 * thread before touching inventories or messaging the player. openPunishmentsGUI sizes the
 * inventory and fills it with heads from createPunishmentHead, which in turn uses getTypeColor and
 * getTypeDisplay to style each entry. Tab completion never offers suggestions.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.model.PunishmentType;
import com.draletor.lightbans.util.MessageUtil;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

public class PunishmentsCommand implements CommandExecutor, TabCompleter {
    private final LightBans plugin;

    public PunishmentsCommand(LightBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Only a Player can have an inventory opened for them, so console and other senders are
        // stopped here with a message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("")));
            return true;
        }

        if (!player.hasPermission("")) {
            player.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("")));
            return true;
        }

        // runTask hands the result to the main server thread, where Bukkit inventory and player
        // calls belong, whatever thread completed the future.
        plugin.getDatabaseManager().getAllActivePunishments()
                .thenAccept(punishments -> Bukkit.getScheduler().runTask(plugin, () -> {
            openPunishmentsGUI(player, punishments);
        })).exceptionally(ex -> {
            plugin.getLogger().warning("Error in /punishments: " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.database-error"))));
            return null;
        });

        return true;
    }

    private void openPunishmentsGUI(Player player, List<Punishment> punishments) {
        // Rounds the entry count up to whole rows of 9 and caps it at 54, which is six rows. For
        // example, 10 entries gives (10+8)/9=2 rows, so 18 slots, and 60 entries gives 63, which
        // is capped to 54.
        int size = Math.min(54, ((punishments.size() + 8) / 9) * 9);
        // An empty list would give a size of 0, so it is raised to one row and an empty inventory
        // still opens.
        if (size == 0) size = 9;
        
        Inventory gui = Bukkit.createInventory(null, size, "");

        // Slots are filled in list order. Anything past the last slot, meaning beyond 54 entries,
        // is silently left out.
        for (int i = 0; i < Math.min(punishments.size(), size); i++) {
            Punishment p = punishments.get(i);
            ItemStack item = createPunishmentHead(p);
            gui.setItem(i, item);
        }

        player.openInventory(gui);
    }

    /**
     * Uses the punished player's UUID as the skull owner so the head shows their skin. The name is
     * prefixed with the type colour. The six lore lines are the type label, reason, executor,
     * remaining time, a blank spacer and the punishment id.
     */
    private ItemStack createPunishmentHead(Punishment punishment) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        
        // Load the player's skin
        org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(punishment.getUuid());
        meta.setOwningPlayer(offlinePlayer);

        // Set the display name
        String color = getTypeColor(punishment.getType());
        String displayName = color + punishment.getPlayerName();
        meta.setDisplayName(displayName);

        // Set the lore
        String typeDisplay = getTypeDisplay(punishment.getType());
        // Permanent punishments have no end, so no remaining time is formatted for them.
        String remaining = punishment.isPermanent() ? "" : 
                "" + com.draletor.lightbans.util.DurationParser.format(punishment.getRemainingTime());

        List<String> lore = java.util.Arrays.asList(
                "" + typeDisplay,
                "" + punishment.getReason(),
                "" + punishment.getExecutor(),
                "" + remaining,
                "",
                "" + punishment.getId()
        );
        meta.setLore(lore);

        head.setItemMeta(meta);
        return head;
    }

    private String getTypeColor(PunishmentType type) {
        // Related types share one colour, and the default branch covers any type not listed.
        return switch (type) {
            case BAN, TEMP_BAN, IP_BAN -> "";
            case MUTE, TEMP_MUTE, MUTE_IP -> "";
            case BLACKLIST -> "";
            case KICK, SOFTBAN -> "";
            default -> "";
        };
    }

    private String getTypeDisplay(PunishmentType type) {
        return switch (type) {
            case BAN -> "";
            case TEMP_BAN -> "";
            case IP_BAN -> "";
            case MUTE -> "";
            case TEMP_MUTE -> "";
            case MUTE_IP -> "";
            case BLACKLIST -> "";
            case KICK -> "";
            case SOFTBAN -> "";
            default -> "";
        };
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        return Collections.emptyList();
    }
}
