/*
 * Implements /alt, which lists every name the database links to a player's IP. After permission
 * and argument checks, the UUID is resolved from the database and then Bukkit's offline cache, and
 * the IP from the database and then a live online player. Each linked name gets a colour code from
 * its active bans and online state. All lookups run in one runAsync task that joins each database
 * future in turn, while every message to the sender is scheduled back onto the main server thread.
 * Any exception in that task ends in a database-error message.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.model.PunishmentType;
import com.draletor.lightbans.util.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /alt <player>
 *
 * Finds all players who share the same IP address as the given player.
 */
public class AltCommand implements CommandExecutor, TabCompleter {

    private final LightBans plugin;

    public AltCommand(LightBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {
        // The permission check comes before the usage check, so a sender without permission gets
        // only the no-permission message.
        if (!sender.hasPermission("lightbans.alt")) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.no-permission")));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.usage"),
                    "{usage}", "/alt <player>"));
            return true;
        }

        // Only the first argument is read; any further arguments are ignored.
        String targetName = args[0];

        // join() inside this task blocks a common-pool worker thread, not the server thread.
        CompletableFuture.runAsync(() -> {
            // Resolve UUID — first check DB, then Bukkit cache
            UUID uuid = plugin.getDatabaseManager().getUuidByName(targetName).join();

            plugin.getLogger().info("[ALT DEBUG] uuid for " + targetName + ": " + uuid);

            // The Bukkit cache is consulted only when the database has no UUID for this name.
            if (uuid == null) {
                // Fallback to Bukkit offline player cache
                OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(targetName);
                if (op != null) uuid = op.getUniqueId();
            }

            // Neither the database nor the Bukkit cache knew the name.
            if (uuid == null) {
                sendSync(sender, MessageUtil.parse(
                        plugin.getConfigManager().getMessage("error.player-not-found"),
                        "{player}", targetName));
                return;
            }

            // Get IP from DB, fall back to live Bukkit player if online
            String ip = plugin.getDatabaseManager().getIpByUuid(uuid).join();

            plugin.getLogger().info("[ALT DEBUG] ip for " + targetName + ": " + ip);

            // The live connection is only consulted when the database has no stored IP for the
            // UUID.
            if (ip == null) {
                // Try to get IP from a live online player with this UUID
                Player onlineTarget = Bukkit.getPlayer(uuid);
                if (onlineTarget == null) {
                    // Name lookup as last resort
                    onlineTarget = Bukkit.getPlayer(targetName);
                }
                if (onlineTarget != null) {
                    ip = plugin.getPunishmentManager().getPlayerIp(onlineTarget);
                }
            }

            // The same player-not-found message is sent whether the UUID or the IP was missing, so
            // the sender cannot tell which lookup failed.
            if (ip == null) {
                sendSync(sender, MessageUtil.parse(
                        plugin.getConfigManager().getMessage("error.player-not-found"),
                        "{player}", targetName));
                return;
            }

            List<String> names = plugin.getDatabaseManager().getPlayersByIp(ip).join();

            plugin.getLogger().info("[ALT DEBUG] names on " + ip + ": " + names);

            StringBuilder result = new StringBuilder();
            result.append("&fScanning &a").append(targetName).append("").append(ip).append("");

            // Each linked name is resolved back to a UUID; a name with no UUID keeps all three
            // flags false and falls through to the &7 code.
            for (String name : names) {
                UUID altUuid = plugin.getDatabaseManager().getUuidByName(name).join();

                boolean banned = false;
                boolean ipBanned = false;
                boolean online = false;

                if (altUuid != null) {
                    online = Bukkit.getPlayer(altUuid) != null;
                    List<Punishment> punishments =
                            plugin.getDatabaseManager().getActivePunishments(altUuid).join();
                    // hasExpired is checked again, so an entry that the active query returns after
                    // its end time does not count as a ban.
                    banned = punishments.stream().anyMatch(p ->
                            (p.getType() == PunishmentType.BAN || 
                             p.getType() == PunishmentType.TEMP_BAN) && !p.hasExpired());
                    ipBanned = punishments.stream().anyMatch(p ->
                            p.getType() == PunishmentType.IP_BAN && !p.hasExpired());
                }

                // The nested ternary sets precedence: banned wins over IP-banned, which wins over
                // online, and only a name with none of the three gets &7.
                String color = banned ? "" : ipBanned ? "" : online ? "" : "&7";
                result.append(color).append(name).append("\n");
            }

            // trim drops the trailing newline, so split yields no empty last line: "A\nB\n"
            // becomes "A\nB" and sends exactly two lines.
            String output = result.toString().trim();
            // Each line is parsed and sent separately on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (String line : output.split("\n")) {
                    sender.sendMessage(MessageUtil.parse(line));
                }
            });

        }).exceptionally(ex -> {
            // Exceptions from a runAsync task arrive wrapped in a CompletionException, so the
            // logged text is that wrapper's message.
            plugin.getLogger().warning("Error in /alt: " + ex.getMessage());
            sendSync(sender, MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.database-error")));
            // Returns null to complete the recovered Void future.
            return null;
        });

        // Returns at once; results reach the sender on later ticks.
        return true;
    }

    /**
     * Schedules the send on the main thread for the next tick, for use from inside the async task.
     */
    private void sendSync(CommandSender sender, Component msg) {
        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(msg));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("lightbans.alt")) {
            return Collections.emptyList();
        }
        
        // Suggests only online names, by case-insensitive prefix: typing "ab" offers "AbC" but not
        // "xAb".
        if (args.length == 1) {
            String lower = args[0].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(lower))
                    .toList();
        }
        
        return Collections.emptyList();
    }
}
