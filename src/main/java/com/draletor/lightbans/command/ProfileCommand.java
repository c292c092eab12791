/*
 * Lists other player names sharing a player's most recently recorded IP. The command takes exactly
 * one name and runs three async lookups in order: name to id, id to latest IP, then IP to names.
 * Each failure or empty result is reported on the main thread and ends the chain. The dupeip
 * command is accepted only from the console and also shows the address; any other command name
 * routed here prints the list without it.
 */
package com.draletor.lightbans.command;

import com.draletor.lightbans.LightBansPlugin;
import com.draletor.lightbans.service.PunishmentService;

import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public final class ProfileCommand implements CommandExecutor {

    private final LightBansPlugin plugin;
    private final PunishmentService service;

    public ProfileCommand(LightBansPlugin plugin, PunishmentService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) return false;
        // Which command ran decides both the console check and whether the address is printed.
        boolean revealIp = command.getName().equalsIgnoreCase("dupeip");
        if (revealIp && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage("§cFor player privacy, /dupeip can only be run from the server console.");
            return true;
        }
        service.find(args[0]).whenComplete((id, error) -> {
            if (error != null) { plugin.onMain(() -> plugin.failure(sender, error)); return; }
            if (id.isEmpty()) { plugin.onMain(() -> sender.sendMessage(plugin.message("error.player-not-found").replace("{player}", args[0]))); return; }
            service.latestIp(id.get()).whenComplete((ip, ipError) -> {
                if (ipError != null) { plugin.onMain(() -> plugin.failure(sender, ipError)); return; }
                if (ip.isEmpty()) {
                    plugin.onMain(() -> sender.sendMessage("§7No IP history was recorded for §f" + args[0] + "§7."));
                    return;
                }
                service.playersForIp(ip.get()).whenComplete((names, namesError) -> plugin.onMain(() -> {
                    if (namesError != null) { plugin.failure(sender, namesError); return; }
                    // The queried name is dropped case-insensitively, so the list holds only other
                    // accounts.
                    String players = names.stream()
                            .filter(name -> !name.equalsIgnoreCase(args[0]))
                            .collect(Collectors.joining("§7, §f"));
                    if (players.isEmpty()) players = "§7None found";
                    if (revealIp) {
                        sender.sendMessage("§6Duplicate IP lookup §7for §f" + args[0]
                                + " §7(§f" + ip.get() + "§7): §f" + players);
                    } else {
                        sender.sendMessage("§6Alts §7for §f" + args[0] + "§7: §f" + players);
                    }
                }));
            });
        });
        return true;
    }
}
