/*
 * Turns moderation commands into punishment requests and sends the results back to players.
 * onCommand picks a handler by the registered command name. Every handler except kick looks up the
 * target through the service asynchronously, then chains further service calls. Each completion
 * hands its messages, broadcasts and kicks to plugin.onMain before touching Bukkit. Argument
 * arrays are only read after dispatch, except that punish rebuilds its copy to drop a parsed
 * duration.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBansPlugin;
import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentStatus;
import com.draletor.lightbans.domain.PunishmentType;
import com.draletor.lightbans.service.PunishmentService;
import com.draletor.lightbans.util.DurationParser;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves every command routed here and answers tab completion with online player
 * names.
 */
public final class ModerationCommand implements CommandExecutor, TabCompleter {

    private final LightBansPlugin plugin;
    private final PunishmentService service;

    public ModerationCommand(LightBansPlugin plugin, PunishmentService service) {
        this.plugin = plugin;
        this.service = service;
    }

    /**
     * Dispatch is by command.getName(), not by label, so aliases reach the same handler; any name
     * not matched below falls through to punish.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Only the exact argument list "reload" is accepted; anything else returns false so Bukkit
        // prints the usage.
        if (name.equals("lightbans")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                plugin.reload();
                sender.sendMessage("§aLightBans configuration reloaded.");
                return true;
            }
            return false;
        }
        if (name.equals("kick")) return kick(sender, args);
        if (name.equals("history") || name.equals("check")) return inspect(sender, name, args);
        if (name.equals("unban") || name.equals("unmute") || name.equals("unwarn")) return revoke(sender, name, args);
        // Names reaching here must be one of the punish switch cases, or that switch throws.
        return punish(sender, name, args);
    }

    /**
     * The first argument is always the player name and is never treated as a duration. Online
     * targets are punished straight from their Player object; offline targets are resolved by
     * name, and IP punishments then fetch the last recorded IP.
     */
    private boolean punish(CommandSender sender, String command, String[] args) {
        if (args.length < 1) return false;
        String actor = sender.getName();
        final PunishmentType punishmentType = switch (command) {
            case "ban", "tempban" -> PunishmentType.BAN;
            case "ipban" -> PunishmentType.IP_BAN;
            case "mute", "tempmute" -> PunishmentType.MUTE;
            case "muteip" -> PunishmentType.IP_MUTE;
            case "warn" -> PunishmentType.WARN;
            default -> throw new IllegalArgumentException(command);
        };
        Duration duration = null;
        if (args.length > 1) {
            // The first argument that parses as a duration is taken out; the rest forms the reason.
            for (int i = 1; i < args.length; i++) {
                Optional<Duration> parsed = DurationParser.parse(args[i]);
                if (parsed.isPresent()) {
                    // A parsed zero duration becomes null, the same value used when no duration is
                    // typed.
                    duration = parsed.get().isZero() ? null : parsed.get();
                    // Rebuilds args without the duration token. For example
                    // ["Steve","spam","1d","again"] with i=2 copies "spam" and "again" into
                    // without, giving ["Steve","spam","again"].
                    String[] without = new String[args.length - 2];
                    System.arraycopy(args, 1, without, 0, i - 1);
                    System.arraycopy(args, i + 1, without, i - 1, args.length - i - 1);
                    args = Arrays.copyOf(new String[]{args[0]}, 1 + without.length);
                    System.arraycopy(without, 0, args, 1, without.length);
                    break;
                }
            }
        }
        // Warnings always last seven days, whatever duration was typed.
        if (punishmentType == PunishmentType.WARN) duration = Duration.ofDays(7);
        // The lambdas below need effectively final copies, because duration and args were
        // reassigned above.
        Duration finalDuration = duration;
        String[] finalArgs = args;
        String playerName = args[0];
        // Only an exact, currently online name takes this path; otherwise the name is looked up in
        // stored data.
        Player online = Bukkit.getPlayerExact(playerName);

        if (online != null) {
            // IP punishments need an address, so the command stops here if none is known for the
            // online player.
            if ((punishmentType == PunishmentType.IP_BAN || punishmentType == PunishmentType.IP_MUTE)
                    && PunishmentService.ip(online) == null) {
                sender.sendMessage("§cThat player's IP is unavailable.");
                return true;
            }
            String reason = finalArgs.length <= 1 ? "No Reason" : String.join(" ", Arrays.copyOfRange(finalArgs, 1, finalArgs.length));
            String ip = punishmentType == PunishmentType.IP_BAN || punishmentType == PunishmentType.IP_MUTE ? PunishmentService.ip(online) : null;
            service.punish(online.getUniqueId(), online.getName(), ip, punishmentType, reason, actor, finalDuration)
                    .whenComplete((p, error) -> plugin.onMain(() -> {
                        if (error != null) {
                            plugin.failure(sender, error);
                            return;
                        }
                        plugin.broadcast(p);
                        // Login-blocking types remove the player with the ban screen; warnings and
                        // mutes only message them.
                        if (punishmentType.blocksLogin()) {
                            online.kickPlayer(plugin.banMessage(p));
                        } else if (punishmentType == PunishmentType.WARN) {
                            online.sendMessage(plugin.warnMessage(p));
                        } else {
                            online.sendMessage(plugin.muteMessage(p));
                        }
                    }));
            return true;
        }

        if (punishmentType == PunishmentType.KICK) {
            sender.sendMessage("§cPlayer must be online to kick.");
            return true;
        }
        // The offline path involves one to three chained async calls, each failure reported on the
        // main thread and ending the chain.
        service.find(playerName).whenComplete((optId, e) -> {
            if (e != null) {
                plugin.onMain(() -> plugin.failure(sender, e));
                return;
            }
            if (optId.isEmpty()) {
                plugin.onMain(() -> sender.sendMessage(plugin.message("error.player-not-found").replace("{player}", playerName)));
                return;
            }
            UUID targetId = optId.get();
            String reason = finalArgs.length <= 1 ? "No Reason" : String.join(" ", Arrays.copyOfRange(finalArgs, 1, finalArgs.length));
            // For offline IP punishments the target's most recent stored IP is used; with none on
            // record the command stops.
            if (punishmentType == PunishmentType.IP_BAN || punishmentType == PunishmentType.IP_MUTE) {
                service.latestIp(targetId).whenComplete((optIp, ipErr) -> {
                    if (ipErr != null) {
                        plugin.onMain(() -> plugin.failure(sender, ipErr));
                        return;
                    }
                    if (optIp.isEmpty()) {
                        plugin.onMain(() -> sender.sendMessage("§cNo IP on record for that player."));
                        return;
                    }
                    service.punish(targetId, playerName, optIp.get(), punishmentType, reason, actor, finalDuration)
                            .whenComplete((p, error) -> plugin.onMain(() -> {
                                if (error != null) { plugin.failure(sender, error); return; }
                                plugin.broadcast(p);
                                // Offline targets cannot be told directly, so the sender gets the
                                // confirmation instead.
                                sender.sendMessage("§aPunished offline player §f" + playerName + "§a.");
                            }));
                });
            } else {
                service.punish(targetId, playerName, null, punishmentType, reason, actor, finalDuration)
                        .whenComplete((p, error) -> plugin.onMain(() -> {
                            if (error != null) { plugin.failure(sender, error); return; }
                            plugin.broadcast(p);
                            sender.sendMessage("§aPunished offline player §f" + playerName + "§a.");
                        }));
            }
        });
        // Returns true right away; all feedback comes later from the callbacks.
        return true;
    }

    /**
     * Kicks only online players and records nothing through the service; it broadcasts and
     * disconnects synchronously.
     */
    private boolean kick(CommandSender sender, String[] args) {
        if (args.length < 1) return false;
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer must be online.");
            return true;
        }
        // Everything after the name is joined with spaces as the reason.
        String reason = args.length == 1 ? "No Reason" : String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.broadcastKick(target.getName(), sender.getName(), reason);
        target.kickPlayer(plugin.message("kick-screen").replace("{reason}", reason).replace("{executor}", sender.getName()));
        sender.sendMessage("§aKicked §f" + target.getName() + "§a.");
        return true;
    }

    /**
     * Revokes every active punishment of the matching types for the named player and reports how
     * many were lifted.
     */
    private boolean revoke(CommandSender sender, String command, String[] args) {
        if (args.length < 1) return false;
        // The default reason here differs from the one punish uses.
        String reason = args.length == 1 ? "No reason provided" : String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        service.find(args[0]).whenComplete((id, e) -> {
            if (e != null) {
                plugin.onMain(() -> plugin.failure(sender, e));
                return;
            }
            if (id.isEmpty()) {
                plugin.onMain(() -> sender.sendMessage(plugin.message("error.player-not-found")
                        .replace("{player}", args[0])));
                return;
            }
            // Unban and unmute cover both the player and IP variants of their type.
            final Set<PunishmentType> types = switch (command) {
                case "unban" -> EnumSet.of(PunishmentType.BAN, PunishmentType.IP_BAN);
                case "unmute" -> EnumSet.of(PunishmentType.MUTE, PunishmentType.IP_MUTE);
                case "unwarn" -> EnumSet.of(PunishmentType.WARN);
                default -> throw new IllegalArgumentException(command);
            };
            service.revoke(id.get(), types, sender.getName(), reason)
                    .whenComplete((count, error) -> plugin.onMain(() -> {
                        if (error != null) plugin.failure(sender, error);
                        else {
                            // Broadcasts go out only when at least one punishment was actually
                            // revoked.
                            if (count > 0 && command.equals("unban")) plugin.broadcastUnban(args[0], sender.getName(), reason);
                            if (count > 0 && command.equals("unmute")) plugin.broadcastUnmute(args[0], sender.getName(), reason);
                            if (count > 0 && command.equals("unwarn")) {
                                plugin.broadcastUnwarn(args[0], sender.getName(), reason);
                                // An online player is also told when a warning is lifted; bans and
                                // mutes have no such message.
                                Player target = Bukkit.getPlayerExact(args[0]);
                                if (target != null) target.sendMessage(plugin.unwarnMessage(target.getName(), sender.getName(), reason));
                            }
                            sender.sendMessage(count == 0 ? "§eNo active matching punishments." : "§aRevoked " + count + " punishment(s). ");
                        }
                    }));
        });
        return true;
    }

    /**
     * history lists one page of all cases; check always asks for page 0 and prints only the active
     * ones from it.
     */
    private boolean inspect(CommandSender sender, String command, String[] args) {
        if (args.length < 1) return false;
        int page = 0;
        if (args.length > 1) {
            // A non-numeric page has already been answered by page, so the command ends without
            // showing usage.
            page = page(sender, args[1]);
            if (page < 0) return true;
        }
        int requested = page;
        service.find(args[0]).whenComplete((id, e) -> {
            if (e != null) {
                plugin.onMain(() -> plugin.failure(sender, e));
                return;
            }
            if (id.isEmpty()) {
                plugin.onMain(() -> sender.sendMessage(plugin.message("error.player-not-found").replace("{player}", args[0])));
                return;
            }
            // The page size comes from the plugin, and check ignores the requested page.
            service.history(id.get(), command.equals("check") ? 0 : requested, plugin.pageSize())
                    .whenComplete((history, error) -> plugin.onMain(() -> {
                        if (error != null) plugin.failure(sender, error);
                        else {
                            sender.sendMessage("§6§l" + (command.equals("check") ? "Active cases" : "History")
                                    + " §7for §f" + args[0]);
                            for (Punishment p : history) {
                                if (command.equals("check") && p.status() != PunishmentStatus.ACTIVE) continue;
                                // Time left is measured from now to expiresAt at the moment of
                                // display.
                                String end = p.permanent() ? "permanent"
                                        : DurationParser.format(Duration.between(Instant.now(), p.expiresAt()));
                                sender.sendMessage("§8#" + p.id() + " §f" + p.type() + " §7[" + p.status() + "] §f"
                                        + p.reason() + " §7by " + p.actor() + " · " + end);
                            }
                            // This tests the fetched page, not the entries printed after the check
                            // filter.
                            if (history.isEmpty()) sender.sendMessage("§7No cases on this page.");
                        }
                    }));
        });
        return true;
    }

    /**
     * Pages are typed 1-based and stored 0-based. For example, "3" becomes 2, and 1, 0 or
     * negative values all become 0. Text that is not a number is answered, and gives -1.
     * The menu commands read their page here too.
     */
    static int page(CommandSender sender, String typed) {
        try { return Math.max(0, Integer.parseInt(typed) - 1); }
        catch (NumberFormatException e) { sender.sendMessage("§cPage must be a number."); return -1; }
    }

    /**
     * Every command here completes the same way: online names for the first argument only.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return onlineNames(args);
    }

    /** Also completes the player of /userhistory. */
    static List<String> onlineNames(String[] args) {
        // Matching is a case-insensitive prefix test, so "st" offers "Steve"; later arguments get
        // no suggestions.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.regionMatches(true, 0, args[0], 0, args[0].length()))
                    .toList();
        }
        return List.of();
    }
}
