/*
 * Implements /muteip, which takes the same arguments as /ipban: a player, an optional duration and
 * a reason. After permission and argument checks it requires the target to be online, reads the
 * live IP through PunishmentManager.getPlayerIp, and passes it with UUID, name, duration, reason
 * and sender to PunishmentManager.muteIp. The duration defaults to -1 and the reason to "No
 * Reason" when absent.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.util.DurationParser;
import com.draletor.lightbans.util.MessageUtil;
import com.draletor.lightbans.util.TabCompleteUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;

/** /muteip <player> [duration] <reason> — IP-mutes an online player. */
public class MuteIpCommand implements CommandExecutor, TabCompleter {

    private final LightBans plugin;

    public MuteIpCommand(LightBans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        if (!sender.hasPermission("lightbans.muteip")) {
            sender.sendMessage(MessageUtil.parse(plugin.getConfigManager().getMessage("error.no-permission")));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.usage"), "{usage}", "/muteip <player> [duration] <reason>"));
            return true;
        }

        String targetName = args[0];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        // This is the only target check: a name that never joined and a known but offline player
        // both get the player-offline message, unlike /ipban, which separates the two.
        if (!target.isOnline()) {
            sender.sendMessage(MessageUtil.parse(
                    plugin.getConfigManager().getMessage("error.player-offline"), "{player}", targetName));
            return true;
        }

        // -1 remains when no duration token is given and is handed to muteIp as-is.
        long duration = -1L;
        String reason;
        if (args.length == 1) {
            reason = "No Reason";
        } else {
            int reasonStart = 1;
            // If isDuration accepts args[1], it is parsed and the reason starts at index 2;
            // otherwise args[1] is the first word of the reason.
            if (DurationParser.isDuration(args[1])) {
                duration = DurationParser.parse(args[1]);
                reasonStart = 2;
            }
            // A duration with no following words would join to an empty string, so "No Reason" is
            // substituted.
            reason = reasonStart >= args.length
                    ? "No Reason"
                    : String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length));
        }

        // The online check above means getPlayer returns the connected player whose address is
        // read.
        String ip = plugin.getPunishmentManager().getPlayerIp(target.getPlayer());
        plugin.getPunishmentManager().muteIp(target.getUniqueId(), target.getName(), ip,
                duration, reason, sender, false);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                      @NotNull String[] args) {
        // Completes names at the first position and durations at the second, mirroring /ipban.
        if (!sender.hasPermission("lightbans.muteip")) return Collections.emptyList();
        if (args.length == 1) return TabCompleteUtil.filterPlayers(args[0]);
        if (args.length == 2) return TabCompleteUtil.filterDurations(args[1]);
        return Collections.emptyList();
    }
}
