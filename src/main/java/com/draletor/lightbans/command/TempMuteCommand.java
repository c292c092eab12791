/*
 * Handles the timed-mute command with the same checks and order as the timed ban. It checks
 * permission, needs at least a target and a duration, needs a known player, and needs a positive
 * parsed duration. Only then does it hand the mute to the punishment manager. Failures report a
 * configured message and return true, so the server does not show its default usage. Tab
 * completion offers player names, then durations.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.util.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

public class TempMuteCommand implements CommandExecutor, TabCompleter {

    private final LightBans plugin;

    public TempMuteCommand(LightBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("lightbans.tempmute")) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("error.no-permission")));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("error.usage"), "{usage}", "/tempmute <player> <duration> [reason]"));
            return true;
        }
        String targetName = args[0];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // A name Bukkit has never seen still yields an OfflinePlayer, so it is rejected unless the
        // player has joined before or is online now.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("error.player-not-found"), "{player}", targetName));
            return true;
        }
        long duration = com.draletor.lightbans.util.DurationParser.parse(args[1]);
        // Zero or negative parser results are rejected before the mute is created, so a mute
        // always has a positive length.
        if (duration <= 0) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("error.invalid-duration")));
            return true;
        }
        // Joins the words after the duration with single spaces. For example, "/tempmute Alex 30m
        // chat spam" stores "chat spam", and with no extra words the reason is "No Reason".
        String reason = args.length < 3 ? "No Reason" : String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        // Only an online target has a connection to read an address from. Offline targets get
        // "unknown".
        String ip = target.isOnline() ? plugin.getPunishmentManager().getPlayerIp(target.getPlayer()) : "unknown";
        plugin.getPunishmentManager().mute(target.getUniqueId(), target.getName(), ip, duration, reason, sender, false);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Suggestions are withheld entirely from senders lacking the permission.
        if (!sender.hasPermission("lightbans.tempmute")) return java.util.Collections.emptyList();
        if (args.length == 1) return com.draletor.lightbans.util.TabCompleteUtil.filterPlayers(args[0]);
        if (args.length == 2) return com.draletor.lightbans.util.TabCompleteUtil.filterDurations(args[1]);
        return java.util.Collections.emptyList();
    }
}
