package com.draletor.lightbans.listener;

import com.draletor.lightbans.LightBans;
import com.draletor.lightbans.model.Punishment;
import com.draletor.lightbans.model.PunishmentType;
import com.draletor.lightbans.util.DurationParser;
import com.draletor.lightbans.util.MessageUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Cancels chat from a player who has a chat-blocking punishment on their UUID, or a MUTE_IP on
 * their address.
 */
public class ChatListener implements Listener {

    private final LightBans plugin;

    public ChatListener(LightBans plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this before other chat handlers, so they see the event already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // join() blocks the thread the chat event fires on until each lookup finishes. If either
        // lookup throws, the message goes through and only a warning is logged.
        try {
            // Check UUID-based mute
            List<Punishment> punishments = plugin.getDatabaseManager().getActivePunishments(player.getUniqueId()).join();
            // The UUID check runs first, so a player muted both ways sees the UUID mute's
            // remaining time. Entries past expiry are skipped even if they are returned.
            for (Punishment p : punishments) {
                if (p.getType().blocksChat() && !p.hasExpired()) {
                    event.setCancelled(true);
                    String remaining = p.isPermanent() ? "Permanent" : DurationParser.format(p.getRemainingTime());
                    Component msg = MessageUtil.joinLines(
                        plugin.getConfigManager().getMessageList("mute-chat-blocked"),
                        "{remaining}", remaining
                    );
                    player.sendMessage(msg);
                    // Returning on the first match sends only one blocked notice.
                    return;
                }
            }

            // Check IP-based mute
            String ip = plugin.getPunishmentManager().getPlayerIp(player);
            List<Punishment> ipPunishments = plugin.getDatabaseManager().getActiveIpPunishments(ip).join();
            for (Punishment p : ipPunishments) {
                // Only MUTE_IP blocks chat by address. Other IP punishment types are ignored here.
                if (p.getType() == PunishmentType.MUTE_IP && !p.hasExpired()) {
                    event.setCancelled(true);
                    String remaining = p.isPermanent() ? "Permanent" : DurationParser.format(p.getRemainingTime());
                    Component msg = MessageUtil.joinLines(
                        plugin.getConfigManager().getMessageList("mute-chat-blocked"),
                        "{remaining}", remaining
                    );
                    player.sendMessage(msg);
                    return;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking mute for " + player.getName() + ": " + e.getMessage());
        }
    }
}
