/*
 * Plays configured sounds to players. playPunishmentSound and playStaffSound drop null or offline
 * players. playSound then reads the enabled flag, sound name, volume and pitch for the key from
 * ConfigManager and plays the sound at the player's own location.
 */
package com.draletor.lightbans.manager;

import com.draletor.lightbans.LightBans;

import java.util.logging.Level;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundManager {

    private final LightBans plugin;

    public SoundManager(LightBans plugin) {
        this.plugin = plugin;
    }

    public void playPunishmentSound(Player player, String key) {
        if (player == null || !player.isOnline()) return;
        playSound(player, key);
    }

    public void playStaffSound(Player executor) {
        if (executor == null || !executor.isOnline()) return;
        playSound(executor, "staff-confirmation");
    }

    public void playSound(Player player, String key) {
        ConfigManager cfg = plugin.getConfigManager();
        if (!cfg.isSoundEnabled(key)) return;

        String soundName = cfg.getSoundName(key);
        float volume = cfg.getSoundVolume(key);
        float pitch = cfg.getSoundPitch(key);

        try {
            // Names are upper-cased before lookup, so entity_player_levelup matches
            // ENTITY_PLAYER_LEVELUP; an unknown name is logged, not thrown.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().log(Level.WARNING, "Invalid sound name in config: " + soundName);
        }
    }
}
