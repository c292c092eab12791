package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.model.PunishmentType;
import com.draletor.lightbans.util.DurationParser;
import com.draletor.lightbans.util.MessageUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;

/**
 * View all currently banned players in a GUI
 */
public class BanHistoryCommand implements CommandExecutor, TabCompleter {

    private final LightBans plugin;

    public BanHistoryCommand(LightBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {

        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("")));
            return true;
        }

        // Check permission
        if (!player.hasPermission("")) {
            player.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("")));
            return true;
        }

        // Fetch all active ban punishments
        plugin.getDatabaseManager().getActivePunishments(PunishmentType.BAN, PunishmentType.TEMP_BAN, PunishmentType.IP_BAN)
                .thenAccept(punishments -> {
                    // Open GUI on main thread
                    Bukkit.getScheduler().runTask(plugin, () -> openBanHistoryGUI(player, punishments));
                });

        return true;
    }

    private void openBanHistoryGUI(Player player, List<Punishment> punishments) {
        // Calculate inventory size (must be multiple of 9, max 54)
        int size = Math.min(54, ((punishments.size() + 8) / 9) * 9);
        if (size == 0) size = 9; // At least show one row even if empty

        Inventory gui = Bukkit.createInventory((InventoryHolder) null, size,
                "");

        // Add player heads for each punishment
        for (int i = 0; i < Math.min(punishments.size(), size); i++) {
            Punishment p = punishments.get(i);
            ItemStack skull = createPlayerHead(p);
            gui.setItem(i, skull);
        }

        player.openInventory(gui);
    }

    private ItemStack createPlayerHead(Punishment punishment) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        // Set player head
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(punishment.getUuid());
        meta.setOwningPlayer(offlinePlayer);

        // Player name as display name
        String displayName = "" + punishment.getPlayerName();
        meta.setDisplayName(displayName);

        // Build lore with punishment details
        String typeDisplay = punishment.getType() == PunishmentType.BAN ?
                "" :
                punishment.getType() == PunishmentType.TEMP_BAN ?
                        "" :
                        "";

        String remaining = punishment.isPermanent() ? "" :
                "" + DurationParser.format(punishment.getRemainingTime());

        List<String> lore = Arrays.asList(
                "" + typeDisplay,
                "" + punishment.getReason(),
                "" + punishment.getExecutor(),
                "" + remaining,
                "",
                "" + punishment.getId()
        );

        meta.setLore(lore);
        skull.setItemMeta(meta);

        return skull;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, @NotNull String[] args) {
        return Collections.emptyList();
    }
}
