/*
 * Turns staff punishment commands into stored records, player-facing effects and notifications.
 * Ban, IP ban, mute, IP mute and blacklist build a Punishment and insert it through the database
 * manager. Only after the insert completes do they schedule a main-thread task that kicks or
 * messages the target, plays sounds, broadcasts and logs; their futures complete with true once
 * that task is scheduled. Kick and softban act on the online player at once and store a record
 * without waiting for it. Unban, unmute and unblacklist deactivate matching records by UUID and
 * pass the database result through.
 */
package com.draletor.lightbans.manager;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.model.PunishmentType;
import com.draletor.lightbans.util.DurationParser;
import com.draletor.lightbans.util.MessageUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PunishmentManager {

    /**
     * Owning plugin: every database, config and sound access goes through its getters, and it owns
     * every task scheduled here.
     */
    private final LightBans plugin;

    public PunishmentManager(LightBans plugin) {
        this.plugin = plugin;
        // Starts the expiry sweep as soon as the manager exists. It is an asynchronous repeating
        // task with a 1200-tick delay and period (20 ticks per second times 60, about one minute
        // at full tick rate), so expireOldPunishments runs off the main thread and never inside
        // the constructor itself.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().expireOldPunishments();
        }, 20L * 60, 20L * 60);
    }

    // Ban player with screen
    public CompletableFuture<Boolean> ban(UUID uuid, String playerName, String ip, long duration, String reason, CommandSender executor, boolean silent) {
        // Duration -1 is the permanent marker: it selects BAN and keeps expiration at -1, while
        // any other value is a length in milliseconds and selects TEMP_BAN.
        PunishmentType type = duration == -1 ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
        // Converts the relative length to an absolute epoch-millisecond deadline, e.g. 3600000
        // (one hour) requested at time T gives T + 3600000.
        long expiration = duration == -1 ? -1 : System.currentTimeMillis() + duration;
        // Any sender that is not a Player is recorded and announced as Console.
        String executorName = executor instanceof Player ? executor.getName() : "Console";

        Punishment punishment = Punishment.builder()
                .uuid(uuid)
                .playerName(playerName)
                .ip(ip)
                .type(type)
                .reason(reason)
                .executor(executorName)
                .expiration(expiration)
                .silent(silent)
                .build();

        // The follow-up runs only when the insert future completes normally. The punishment
        // returned by insertPunishment, not the locally built one, feeds the ban screen, so its id
        // and timestamp come from what the database returns. A failed insert completes this future
        // exceptionally, and nothing is kicked or announced.
        return plugin.getDatabaseManager().insertPunishment(punishment).thenApply(saved -> {
            // The completion may arrive off the main thread, so the player lookup, kick, sounds
            // and broadcast are moved onto the main server thread; the outer future returns true
            // without waiting for this task.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(uuid);
                if (target != null) {
                    Component kickMsg = buildBanScreen(saved);
                    // The sound plays before the kick, while the target is still online, because
                    // playPunishmentSound skips offline players.
                    plugin.getSoundManager().playPunishmentSound(target, type == PunishmentType.BAN ? "ban" : "tempban");
                    target.kick(kickMsg);
                }
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                // Passes the relative duration, not the expiration, so {duration} in the broadcast
                // shows the requested length.
                broadcastStaffAlert(type == PunishmentType.BAN ? "ban" : "tempban", playerName, reason, executorName, duration, silent);
                logAction(executorName, type.getDisplayName(), playerName, reason);
            });
            return true;
        });
    }

    // IP Ban
    public CompletableFuture<Boolean> ipBan(UUID uuid, String playerName, String ip, long duration, String reason, CommandSender executor, boolean silent) {
        // Same -1 permanent rule as ban, but the stored type is IP_BAN whether the ban is timed or
        // not.
        long expiration = duration == -1 ? -1 : System.currentTimeMillis() + duration;
        String executorName = executor instanceof Player ? executor.getName() : "Console";

        Punishment punishment = Punishment.builder()
                .uuid(uuid)
                .playerName(playerName)
                .ip(ip)
                .type(PunishmentType.IP_BAN)
                .reason(reason)
                .executor(executorName)
                .expiration(expiration)
                .silent(silent)
                .build();

        return plugin.getDatabaseManager().insertPunishment(punishment).thenApply(saved -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Only the player with this UUID is looked up and kicked here, and no target sound
                // plays, unlike ban.
                Player target = Bukkit.getPlayer(uuid);
                if (target != null) {
                    Component kickMsg = buildIpBanScreen(saved);
                    target.kick(kickMsg);
                }
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                broadcastStaffAlert("ipban", playerName, reason, executorName, duration, silent);
                logAction(executorName, "IP Ban", playerName, reason);
            });
            return true;
        });
    }

    // Mute player
    public CompletableFuture<Boolean> mute(UUID uuid, String playerName, String ip, long duration, String reason, CommandSender executor, boolean silent) {
        // As in ban, -1 selects the permanent MUTE and anything else selects TEMP_MUTE.
        PunishmentType type = duration == -1 ? PunishmentType.MUTE : PunishmentType.TEMP_MUTE;
        long expiration = duration == -1 ? -1 : System.currentTimeMillis() + duration;
        String executorName = executor instanceof Player ? executor.getName() : "Console";

        Punishment punishment = Punishment.builder()
                .uuid(uuid)
                .playerName(playerName)
                .ip(ip)
                .type(type)
                .reason(reason)
                .executor(executorName)
                .expiration(expiration)
                .silent(silent)
                .build();

        return plugin.getDatabaseManager().insertPunishment(punishment).thenApply(saved -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(uuid);
                ConfigManager cfg = plugin.getConfigManager();
                if (target != null) {
                    // A muted player stays online, so the message goes to chat instead of a kick
                    // screen; the message key follows the type.
                    String msgKey = type == PunishmentType.MUTE ? "mute-message" : "tempmute-message";
                    List<String> lines = cfg.getMessageList(msgKey);
                    Component muteMsg = MessageUtil.joinLines(lines,
                            "{player}", playerName,
                            "{reason}", reason,
                            "{duration}", DurationParser.format(duration),
                            "{executor}", executorName);
                    target.sendMessage(muteMsg);
                    plugin.getSoundManager().playPunishmentSound(target, "mute");
                }
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                broadcastStaffAlert(type == PunishmentType.MUTE ? "mute" : "tempmute", playerName, reason, executorName, duration, silent);
                logAction(executorName, type.getDisplayName(), playerName, reason);
            });
            return true;
        });
    }

    // IP Mute
    public CompletableFuture<Boolean> muteIp(UUID uuid, String playerName, String ip, long duration, String reason, CommandSender executor, boolean silent) {
        // The stored type is MUTE_IP regardless of duration, while expiration still follows the -1
        // rule.
        long expiration = duration == -1 ? -1 : System.currentTimeMillis() + duration;
        String executorName = executor instanceof Player ? executor.getName() : "Console";

        Punishment punishment = Punishment.builder()
                .uuid(uuid)
                .playerName(playerName)
                .ip(ip)
                .type(PunishmentType.MUTE_IP)
                .reason(reason)
                .executor(executorName)
                .expiration(expiration)
                .silent(silent)
                .build();

        return plugin.getDatabaseManager().insertPunishment(punishment).thenApply(saved -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player target = Bukkit.getPlayer(uuid);
                ConfigManager cfg = plugin.getConfigManager();
                if (target != null) {
                    // Reuses the permanent mute-message lines and fills only player, reason and
                    // executor.
                    Component muteMsg = MessageUtil.joinLines(cfg.getMessageList("mute-message"),
                            "{player}", playerName, "{reason}", reason, "{executor}", executorName);
                    target.sendMessage(muteMsg);
                    plugin.getSoundManager().playPunishmentSound(target, "mute");
                }
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                broadcastStaffAlert("muteip", playerName, reason, executorName, duration, silent);
                logAction(executorName, "IP Mute", playerName, reason);
            });
            return true;
        });
    }

    // Kick player
    public void kick(Player target, String reason, CommandSender executor, boolean silent) {
        // Runs entirely on the calling thread with no scheduler hop, so the kick happens before
        // anything is stored.
        String executorName = executor instanceof Player ? executor.getName() : "Console";
        ConfigManager cfg = plugin.getConfigManager();
        List<String> lines = cfg.getMessageList("kick-screen");
        Component kickMsg = MessageUtil.joinLines(lines, "{reason}", reason, "{executor}", executorName);

        plugin.getSoundManager().playPunishmentSound(target, "kick");
        target.kick(kickMsg);

        if (executor instanceof Player staff) {
            plugin.getSoundManager().playStaffSound(staff);
        }

        // Built with active false and no expiration set, unlike the timed punishments.
        Punishment punishment = Punishment.builder()
                .uuid(target.getUniqueId())
                .playerName(target.getName())
                .ip(getPlayerIp(target))
                .type(PunishmentType.KICK)
                .reason(reason)
                .executor(executorName)
                .active(false)
                .build();
        // The insert future is not awaited, so the broadcast and log below run immediately,
        // possibly before the record is stored.
        plugin.getDatabaseManager().insertPunishment(punishment);
        // -1 is passed as the duration because a kick has no length.
        broadcastStaffAlert("kick", target.getName(), reason, executorName, -1, silent);
        logAction(executorName, "Kick", target.getName(), reason);
    }

    // SoftBan - kicks player and wipes inventory
    public void softban(Player target, String reason, CommandSender executor, boolean silent) {
        String executorName = executor instanceof Player ? executor.getName() : "Console";

        // Clear player inventory immediately
        target.getInventory().clear();
        // Both clears happen before the kick, on the calling thread.
        target.getEnderChest().clear();

        ConfigManager cfg = plugin.getConfigManager();
        List<String> lines = cfg.getMessageList("kick-screen");
        // Reuses kick-screen with the reason prefixed, e.g. griefing shows as SoftBan: griefing,
        // while the stored record keeps the bare reason.
        Component kickMsg = MessageUtil.joinLines(lines, "{reason}", "SoftBan: " + reason, "{executor}", executorName);

        // Uses the ban sound key, since there is no separate softban key.
        plugin.getSoundManager().playPunishmentSound(target, "ban");
        target.kick(kickMsg);

        if (executor instanceof Player staff) {
            plugin.getSoundManager().playStaffSound(staff);
        }

        Punishment punishment = Punishment.builder()
                .uuid(target.getUniqueId())
                .playerName(target.getName())
                .ip(getPlayerIp(target))
                .type(PunishmentType.SOFTBAN)
                .reason(reason)
                .executor(executorName)
                .active(false)
                .build();
        plugin.getDatabaseManager().insertPunishment(punishment);
        broadcastStaffAlert("softban", target.getName(), reason, executorName, -1, silent);
        logAction(executorName, "SoftBan", target.getName(), reason);
    }

    // Blacklist — wipe everything and store a permanent blacklist entry
    public CompletableFuture<Boolean> blacklist(UUID uuid, String playerName, String ip, String reason, CommandSender executor, boolean silent) {
        String executorName = executor instanceof Player ? executor.getName() : "Console";

        // The record is always permanent (expiration -1), and silent is not set on it; silent only
        // controls the broadcast below.
        Punishment punishment = Punishment.builder()
                .uuid(uuid)
                .playerName(playerName)
                .ip(ip)
                .type(PunishmentType.BLACKLIST)
                .reason(reason)
                .executor(executorName)
                .expiration(-1)
                .build();

        return plugin.getDatabaseManager().insertPunishment(punishment).thenApply(saved -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Wiping live state applies only when the target is online; an offline target
                // loses only its saved files.
                Player target = Bukkit.getPlayer(uuid);
                if (target != null) {
                    // Wipe inventory
                    target.getInventory().clear();
                    target.getEnderChest().clear();

                    // Remove all potion effects
                    for (org.bukkit.potion.PotionEffect effect : target.getActivePotionEffects()) {
                        // Removes by effect type, one call per active effect.
                        target.removePotionEffect(effect.getType());
                    }

                    // Revoke advancements
                    revokeAdvancements(target);

                    // Reset statistics
                    resetStatistics(target);

                    ConfigManager cfg = plugin.getConfigManager();
                    List<String> lines = cfg.getMessageList("blacklist-screen");
                    Component kickMsg = MessageUtil.joinLines(lines, "{reason}", reason, "{executor}", executorName);
                    plugin.getSoundManager().playPunishmentSound(target, "blacklist");
                    // The kick comes before the file deletion that follows in the same task, so
                    // the files are removed after the player is disconnected.
                    target.kick(kickMsg);
                }

                // Delete playerdata files
                deletePlayerData(uuid);

                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                broadcastStaffAlert("blacklist", playerName, reason, executorName, -1, silent);
                logAction(executorName, "Blacklist", playerName, reason);
            });
            return true;
        });
    }

    // Unban
    public CompletableFuture<Boolean> unban(UUID uuid, String playerName, CommandSender executor) {
        String executorName = executor instanceof Player ? executor.getName() : "Console";
        // Deactivates every ban type for this UUID, including IP bans. The database boolean is
        // passed through as the result, while the alert and log run whatever its value.
        return plugin.getDatabaseManager().deactivatePunishments(uuid,
            PunishmentType.BAN, PunishmentType.TEMP_BAN, PunishmentType.IP_BAN).thenApply(success -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                    // Staff get both the confirmation sound and the unban sound; unmute and
                    // unblacklist play only the confirmation.
                    plugin.getSoundManager().playSound(staff, "unban");
                }
                // silent is always false, so a reversal is broadcast whenever broadcasting is
                // enabled, and the empty reason makes logAction omit the reason suffix.
                broadcastStaffAlert("unban", playerName, "", executorName, -1, false);
                logAction(executorName, "Unban", playerName, "");
            });
            return success;
        });
    }

    // Unmute
    public CompletableFuture<Boolean> unmute(UUID uuid, String playerName, CommandSender executor) {
        String executorName = executor instanceof Player ? executor.getName() : "Console";
        // Clears plain, timed and IP mutes together.
        return plugin.getDatabaseManager().deactivatePunishments(uuid,
            PunishmentType.MUTE, PunishmentType.TEMP_MUTE, PunishmentType.MUTE_IP).thenApply(success -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                broadcastStaffAlert("unmute", playerName, "", executorName, -1, false);
                logAction(executorName, "Unmute", playerName, "");
            });
            return success;
        });
    }

    // Unblacklist
    public CompletableFuture<Boolean> unblacklist(UUID uuid, String playerName, CommandSender executor) {
        String executorName = executor instanceof Player ? executor.getName() : "Console";
        // Only BLACKLIST records are deactivated.
        return plugin.getDatabaseManager().deactivatePunishments(uuid, PunishmentType.BLACKLIST).thenApply(success -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (executor instanceof Player staff) {
                    plugin.getSoundManager().playStaffSound(staff);
                }
                broadcastStaffAlert("unblacklist", playerName, "", executorName, -1, false);
                logAction(executorName, "Unblacklist", playerName, "");
            });
            return success;
        });
    }

    // Build ban screen component
    private Component buildBanScreen(Punishment p) {
        ConfigManager cfg = plugin.getConfigManager();
        // Permanent punishments use ban-screen and timed ones use tempban-screen.
        String key = p.isPermanent() ? "ban-screen" : "tempban-screen";
        List<String> lines = cfg.getMessageList(key);
        // {duration} is the original length, expiration minus timestamp, e.g. timestamp T and
        // expiration T + 86400000 give 86400000 ms, while a permanent record passes -1.
        // {remaining} comes from getRemainingTime instead, so it shrinks as time passes.
        return MessageUtil.joinLines(lines,
            "{player}", p.getPlayerName(),
            "{id}", String.valueOf(p.getId()),
            "{reason}", p.getReason(),
            "{executor}", p.getExecutor(),
            "{date}", cfg.formatDate(p.getTimestamp()),
            "{duration}", DurationParser.format(p.getExpiration() == -1 ? -1 : p.getExpiration() - p.getTimestamp()),
            "{remaining}", DurationParser.format(p.getRemainingTime())
        );
    }

    // Build IP ban screen
    private Component buildIpBanScreen(Punishment p) {
        ConfigManager cfg = plugin.getConfigManager();
        List<String> lines = cfg.getMessageList("ipban-screen");
        // Only reason and executor are filled; the IP ban screen has no id, date or time
        // placeholders.
        return MessageUtil.joinLines(lines,
            "{reason}", p.getReason(),
            "{executor}", p.getExecutor()
        );
    }

    // Broadcast staff alert (public broadcast if not silent)
    private void broadcastStaffAlert(String type, String player, String reason, String executor, long duration, boolean silent) {
        // Silent suppresses the whole broadcast; no staff-only message is sent from here.
        if (!silent) {
            broadcastPublic(type, player, reason, executor, duration);
        }
    }

    // Public broadcast
    private void broadcastPublic(String type, String player, String reason, String executor, long duration) {
        ConfigManager cfg = plugin.getConfigManager();
        // Broadcasting defaults to on when the config key is missing.
        if (!cfg.getConfig().getBoolean("broadcast.enabled", true)) return;

        // The type string picks the message, e.g. tempban reads broadcast.tempban from the
        // messages file; a missing or empty entry turns that broadcast off.
        String msgPath = "broadcast." + type;
        String msg = cfg.getMessages().getString(msgPath);
        if (msg == null || msg.isEmpty()) return;
        // {prefix} is replaced as raw text before parse, unlike the other placeholders, which are
        // handed to MessageUtil.parse.
        msg = msg.replace("{prefix}", cfg.getPrefix());
        Component component = MessageUtil.parse(msg,
            "{player}", player,
            "{reason}", reason,
            "{executor}", executor,
            "{duration}", DurationParser.format(duration)
        );
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The punished player is matched by name, ignoring case, and skipped; everyone else
            // online receives the message.
            if (!online.getName().equalsIgnoreCase(player)) {
                online.sendMessage(component);
            }
        }
    }

    // Staff logs
    private void logAction(String executor, String action, String target, String reason) {
        ConfigManager cfg = plugin.getConfigManager();
        if (cfg.isStaffLoggingEnabled()) {
            // Example: executor Console, action Kick, target Player1 and reason spam log "[STAFF]
            // Console Kick Player1 — spam"; an empty reason drops the dash part.
            plugin.getLogger().info("[STAFF] " + executor + " " + action + " " + target + (reason.isEmpty() ? "" : " — " + reason));
        }
    }

    // Get player IP
    public String getPlayerIp(Player player) {
        // Falls back to unknown when the socket address is absent; otherwise returns the textual
        // host address of the connection, e.g. 127.0.0.1.
        return player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
    }

    // Revoke all advancements
    private void revokeAdvancements(Player player) {
        // Walks every advancement registered on the server and revokes each criterion the player
        // has been awarded, which un-completes it.
        java.util.Iterator<org.bukkit.advancement.Advancement> it = Bukkit.advancementIterator();
        while (it.hasNext()) {
            org.bukkit.advancement.Advancement adv = it.next();
            org.bukkit.advancement.AdvancementProgress progress = player.getAdvancementProgress(adv);
            for (String criteria : progress.getAwardedCriteria()) {
                progress.revokeCriteria(criteria);
            }
        }
    }

    // Reset all statistics
    private void resetStatistics(Player player) {
        // Only untyped statistics end up zeroed; typed per-material or per-entity counters keep
        // their values.
        for (Statistic stat : Statistic.values()) {
            try {
                player.setStatistic(stat, 0);
            } catch (IllegalArgumentException ignored) {
                // Statistics that need a material or entity type cannot be set this way
            }
        }
    }

    // Delete player data files
    private void deletePlayerData(UUID uuid) {
        try {
            // Uses the folder of the first world in Bukkit's list; with no worlds loaded, get
            // throws and the catch below logs it.
            File worldFolder = Bukkit.getWorlds().get(0).getWorldFolder();
            File playerData = new File(worldFolder, "playerdata/" + uuid + ".dat");
            File playerStats = new File(worldFolder, "stats/" + uuid + ".json");
            File playerAdv = new File(worldFolder, "advancements/" + uuid + ".json");
            // Missing files are skipped, so a player with no saved stats or advancements is
            // handled without error.
            if (playerData.exists()) playerData.delete();
            if (playerStats.exists()) playerStats.delete();
            if (playerAdv.exists()) playerAdv.delete();
        } catch (Exception e) {
            // Any exception is logged as a warning instead of stopping the rest of the blacklist
            // task.
            plugin.getLogger().warning("Could not delete player data for " + uuid + ": " + e.getMessage());
        }
    }

    // Build ban disconnect screen
    public Component buildLoginDenyScreen(Punishment p) {
        // Delegates so a denied login shows the same ban or tempban screen as the kick in ban.
        return buildBanScreen(p);
    }

    // Build IP ban disconnect screen
    public Component buildIpLoginDenyScreen(Punishment p) {
        // Same IP ban screen as the kick in ipBan.
        return buildIpBanScreen(p);
    }

    // Build blacklist disconnect screen
    public Component buildBlacklistDenyScreen(Punishment p) {
        // Builds the same blacklist-screen text as the blacklist kick, from the stored reason and
        // executor.
        ConfigManager cfg = plugin.getConfigManager();
        List<String> lines = cfg.getMessageList("blacklist-screen");
        return MessageUtil.joinLines(lines, "{reason}", p.getReason(), "{executor}", p.getExecutor());
    }

    // Get staff logs as formatted strings
    public CompletableFuture<List<String>> getStaffLogs(UUID uuid, String playerName) {
        // Formats each history record with the staff-logs.entry template. The name passed in fills
        // {player} for every entry rather than each record's stored name, and the list keeps the
        // order getPlayerHistory returns.
        return plugin.getDatabaseManager().getPlayerHistory(uuid).thenApply(punishments -> {
            ConfigManager cfg = plugin.getConfigManager();
            return punishments.stream().map(p -> cfg.getMessage("staff-logs.entry")
                    .replace("{executor}", p.getExecutor())
                    .replace("{action}", p.getType().getDisplayName())
                    .replace("{player}", playerName)
                    .replace("{date}", cfg.formatDate(p.getTimestamp()))
            ).toList();
        });
    }
}
