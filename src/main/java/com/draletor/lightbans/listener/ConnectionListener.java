package com.draletor.lightbans.listener;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.model.PunishmentType;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class ConnectionListener implements Listener {

    private final LightBans plugin;

    public ConnectionListener(LightBans plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority handlers, so a disallow here replaces any earlier result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // The same address string is used both for the connection log and for the IP punishment
        // lookup.
        String ip = event.getAddress().getHostAddress();

        // Log connection
        plugin.getDatabaseManager().logConnection(event.getUniqueId(), event.getName(), ip);

        // The connection is logged before any check, so refused logins are recorded too. If a
        // lookup throws, the login is allowed and a warning is logged.
        try {
            // Check UUID-based punishments
            var punishments = plugin.getDatabaseManager().getActivePunishments(event.getUniqueId()).join();
            for (Punishment p : punishments) {
                if (p.hasExpired()) continue;
                // BLACKLIST is tested before blocksLogin() so it gets its own deny screen even if
                // its type also blocks login. The first unexpired match in list order decides.
                if (p.getType() == PunishmentType.BLACKLIST) {
                    Component screen = plugin.getPunishmentManager().buildBlacklistDenyScreen(p);
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen);
                    return;
                }
                if (p.getType().blocksLogin()) {
                    Component screen = plugin.getPunishmentManager().buildLoginDenyScreen(p);
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen);
                    return;
                }
            }

            // Check IP-based punishments
            var ipPunishments = plugin.getDatabaseManager().getActiveIpPunishments(ip).join();
            for (Punishment p : ipPunishments) {
                if (p.hasExpired()) continue;
                // Only IP_BAN refuses a login by address. MUTE_IP and other types let the player
                // in.
                if (p.getType() == PunishmentType.IP_BAN) {
                    Component screen = plugin.getPunishmentManager().buildIpLoginDenyScreen(p);
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen);
                    return;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking punishments for " + event.getName() + ": " + e.getMessage());
        }
    }
}
