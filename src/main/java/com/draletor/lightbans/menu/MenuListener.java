package com.draletor.lightbans.menu;

import com.draletor.lightbans.LightBansPlugin;
import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentType;
import com.draletor.lightbans.service.PunishmentService;

import java.util.EnumSet;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Keeps every item of the plugin's menus in place and acts on clicks: page items turn the page,
 * the /mod items open their lists, and a click on an active ban or mute lifts it.
 */
public final class MenuListener implements Listener {

    private final LightBansPlugin plugin;
    private final MenuManager menus;
    private final PunishmentService punishments;

    public MenuListener(LightBansPlugin plugin, MenuManager menus, PunishmentService punishments) {
        this.plugin = plugin;
        this.menus = menus;
        this.punishments = punishments;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuManager.Menu menu)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        if (slot == menu.previous) menus.open(player, menu, menu.page - 1);
        else if (slot == menu.next) menus.open(player, menu, menu.page + 1);
        else if (menu.kind == MenuManager.Kind.MOD) {
            if (slot == MenuManager.BANS_SLOT) menus.openBans(player, 0);
            else if (slot == MenuManager.MUTES_SLOT) menus.openMutes(player, 0);
        }
        // Entries of a player's history only show; those of the active lists can be lifted.
        else if (menu.kind != MenuManager.Kind.HISTORY && slot >= 0 && slot < menu.entries.size()) lift(player, menu, menu.entries.get(slot));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof MenuManager.Menu) event.setCancelled(true);
    }

    /** Revokes the player's bans (or mutes) of both kinds, as /unban and /unmute do, then shows the list again. */
    private void lift(Player player, MenuManager.Menu menu, Punishment punishment) {
        boolean bans = menu.kind == MenuManager.Kind.BANS;
        String reason = "No reason provided";
        punishments.revoke(punishment.targetId(), bans ? EnumSet.of(PunishmentType.BAN, PunishmentType.IP_BAN) : EnumSet.of(PunishmentType.MUTE, PunishmentType.IP_MUTE), player.getName(), reason)
                .whenComplete((count, error) -> plugin.onMain(() -> {
                    if (error != null) {
                        plugin.failure(player, error);
                        return;
                    }
                    if (count > 0 && bans) plugin.broadcastUnban(punishment.targetName(), player.getName(), reason);
                    if (count > 0 && !bans) plugin.broadcastUnmute(punishment.targetName(), player.getName(), reason);
                    menus.open(player, menu, menu.page);
                }));
    }
}
