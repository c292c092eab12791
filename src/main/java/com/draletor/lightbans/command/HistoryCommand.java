/*
 * Implements /history, which prints every stored punishment for a player. Permission and target
 * checks match /check: lightbans.history is required, and the name must belong to a player who has
 * joined or is online. getHistory supplies the records; the callback moves to the main thread and
 * sends either a no-history message or a header plus one entry per record. Each entry carries the
 * id, type, executor, date formatted by ConfigManager, reason and a coloured status tag.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.util.MessageUtil;
import com.draletor.lightbans.util.TabCompleteUtil;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/** /history <player> — shows full punishment history for a player. */
public class HistoryCommand implements CommandExecutor, TabCompleter {

    private final LightBans plugin;

    public HistoryCommand(LightBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        // Same permission node as /check, so one grant covers both commands.
        if (!sender.hasPermission("lightbans.history")) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("error.no-permission")));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.usage"), "{usage}", "/history <player>"));
            return true;
        }

        // A name lookup returns an object even for unknown names, so existence is judged by
        // hasPlayedBefore or isOnline.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.player-not-found"), "{player}", args[0]));
            return true;
        }

        // Unlike /check, no time filter is applied: every record returned is printed, and expired
        // ones differ only in their status tag.
        plugin.getDatabaseManager().getHistory(target.getUniqueId()).thenAccept(punishments -> {
            // Messages are sent on the main thread; the database callback may complete on another
            // thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (punishments.isEmpty()) {
                    sender.sendMessage(MessageUtil.parse(
                            plugin.getConfigManager().getMessage("history.no-history"),
                            "{player}", target.getName()));
                    return;
                }
                sender.sendMessage(MessageUtil.parse(
                        plugin.getConfigManager().getMessage("history.header"),
                        "{player}", target.getName()));
                for (Punishment p : punishments) {
                    // Status follows the record's isActive flag; no hasExpired check is made here,
                    // unlike /check.
                    String status = p.isActive()
                            ? "<green>ACTIVE</green>"
                            : "<red>EXPIRED</red>";
                    sender.sendMessage(MessageUtil.parse(
                            plugin.getConfigManager().getMessage("history.entry"),
                            "", String.valueOf(p.getId()),
                            "{type}", p.getType().getDisplayName(),
                            "{executor}", p.getExecutor(),
                            "{date}", plugin.getConfigManager().formatDate(p.getTimestamp()),
                            "{reason}", p.getReason(),
                            "{status}", status));
                }
            });
        });
        // Returns immediately; the history arrives on a later tick.
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                      @NotNull String[] args) {
        if (!sender.hasPermission("lightbans.history")) return Collections.emptyList();
        return args.length == 1 ? TabCompleteUtil.filterPlayers(args[0]) : Collections.emptyList();
    }
}
