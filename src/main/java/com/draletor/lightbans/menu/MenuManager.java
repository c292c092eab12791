package com.draletor.lightbans.menu;

import com.draletor.lightbans.LightBansPlugin;
import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentType;
import com.draletor.lightbans.service.PunishmentService;
import com.draletor.lightbans.util.DurationParser;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * View currently banned or muted players, or one player's history, in a GUI
 */
public class MenuManager {

    /** Slots of the two items in the /mod menu. */
    static final int BANS_SLOT = 11;
    static final int MUTES_SLOT = 15;

    enum Kind { MOD, BANS, MUTES, HISTORY }

    /**
     * Holds one open menu, so MenuListener tells the plugin's menus apart by their holder and
     * knows what each slot shows.
     */
    static final class Menu implements InventoryHolder {
        final Kind kind;
        final int page;
        final IntFunction<CompletableFuture<List<Punishment>>> loader;
        List<Punishment> entries;
        final boolean more;
        int previous = -1;
        int next = -1;
        Inventory inventory;

        Menu(Kind kind, int page, IntFunction<CompletableFuture<List<Punishment>>> loader, List<Punishment> entries, boolean more) {
            this.kind = kind;
            this.page = page;
            this.loader = loader;
            this.entries = entries;
            this.more = more;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private final LightBansPlugin plugin;
    private final PunishmentService punishments;

    public MenuManager(LightBansPlugin plugin, PunishmentService punishments) {
        this.plugin = plugin;
        this.punishments = punishments;
    }

    public void openMod(Player player) {
        Menu menu = new Menu(Kind.MOD, 0, null, List.of(), false);
        menu.inventory = Bukkit.createInventory(menu, 27, "Moderation");
        menu.inventory.setItem(BANS_SLOT, button(Material.BARRIER, "Active bans"));
        menu.inventory.setItem(MUTES_SLOT, button(Material.PAPER, "Active mutes"));
        player.openInventory(menu.inventory);
    }

    public void openBans(Player player, int page) {
        open(player, Kind.BANS, page, p -> punishments.activeBans(p, plugin.pageSize()));
    }

    public void openMutes(Player player, int page) {
        open(player, Kind.MUTES, page, p -> punishments.activeMutes(p, plugin.pageSize()));
    }

    public void openHistory(Player player, String name, int page) {
        punishments.find(name).whenComplete((id, error) -> {
            if (error != null) {
                plugin.onMain(() -> plugin.failure(player, error));
                return;
            }
            if (id.isEmpty()) {
                plugin.onMain(() -> player.sendMessage(plugin.message("error.player-not-found").replace("{player}", name)));
                return;
            }
            UUID target = id.get();
            open(player, Kind.HISTORY, page, p -> punishments.history(target, p, plugin.pageSize()));
        });
    }

    /** Opens the menu's list again at the given page. */
    void open(Player player, Menu menu, int page) {
        open(player, menu.kind, page, menu.loader);
    }

    private void open(Player player, Kind kind, int page, IntFunction<CompletableFuture<List<Punishment>>> loader) {
        // The page after this one is loaded too, so a next-page item shows only where there is
        // such a page.
        loader.apply(page).thenCombine(loader.apply(page + 1), (punishments, following) -> new Menu(kind, page, loader, punishments, !following.isEmpty()))
                .whenComplete((menu, error) -> plugin.onMain(() -> {
                    // Open GUI on main thread
                    if (error != null) plugin.failure(player, error);
                    else openListGUI(player, menu);
                }));
    }

    private void openListGUI(Player player, Menu menu) {
        List<Punishment> punishments = menu.entries;
        boolean paged = menu.page > 0 || menu.more;
        // Calculate inventory size (must be multiple of 9, max 54)
        int size = Math.min(54, ((punishments.size() + 8) / 9) * 9);
        if (size == 0) size = 9; // At least show one row even if empty
        // The page items get a row of their own
        if (paged) size = Math.min(54, size + 9);

        Inventory gui = Bukkit.createInventory(menu, size,
                "");
        menu.inventory = gui;
        menu.entries = punishments.subList(0, Math.min(punishments.size(), paged ? size - 9 : size));

        // Add player heads for each punishment
        for (int i = 0; i < menu.entries.size(); i++) {
            Punishment p = punishments.get(i);
            ItemStack skull = createPlayerHead(p);
            gui.setItem(i, skull);
        }
        if (menu.page > 0) gui.setItem(menu.previous = size - 9, button(Material.ARROW, "Previous page"));
        if (menu.more) gui.setItem(menu.next = size - 1, button(Material.ARROW, "Next page"));

        player.openInventory(gui);
    }

    private ItemStack createPlayerHead(Punishment punishment) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();

        // Set player head
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(punishment.targetId());
        meta.setOwningPlayer(offlinePlayer);

        // Player name as display name
        String displayName = "" + punishment.targetName();
        meta.setDisplayName(displayName);

        // Build lore with punishment details
        String typeDisplay = punishment.type() == PunishmentType.BAN ?
                "" :
                punishment.type() == PunishmentType.TEMP_BAN ?
                        "" :
                        "";

        String remaining = punishment.permanent() ? "" :
                "" + DurationParser.format(Duration.between(Instant.now(), punishment.expiresAt()));

        List<String> lore = Arrays.asList(
                "" + typeDisplay,
                "" + punishment.reason(),
                "" + punishment.actor(),
                "" + remaining,
                "",
                "" + punishment.id()
        );

        meta.setLore(lore);
        skull.setItemMeta(meta);

        return skull;
    }

    private static ItemStack button(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
}
