package com.draletor.lightbans.command;

import com.draletor.lightbans.menu.MenuManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Opens the menus: /mod, /banhistory [page], /mutehistory [page] and /userhistory player [page].
 */
public final class MenuCommand implements CommandExecutor, TabCompleter {

    private final MenuManager menus;

    public MenuCommand(MenuManager menus) {
        this.menus = menus;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can open menus.");
            return true;
        }
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("mod")) {
            menus.openMod(player);
            return true;
        }
        boolean history = name.equals("userhistory");
        if (history && args.length < 1) return false;
        // The page follows the player name for /userhistory and comes first otherwise.
        int pageArg = history ? 1 : 0;
        int page = args.length > pageArg ? ModerationCommand.page(sender, args[pageArg]) : 0;
        if (page < 0) return true;
        if (history) menus.openHistory(player, args[0], page);
        else if (name.equals("banhistory")) menus.openBans(player, page);
        else menus.openMutes(player, page);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("userhistory")) return ModerationCommand.onlineNames(args);
        return List.of();
    }
}
