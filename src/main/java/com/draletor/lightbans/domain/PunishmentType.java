package com.draletor.lightbans.domain;

/**
 * Defines all supported punishment types in LightBans.
 */
public enum PunishmentType {

    BAN("Ban"),
    TEMP_BAN("TempBan"),
    IP_BAN("IP Ban"),
    MUTE("Mute"),
    TEMP_MUTE("TempMute"),
    IP_MUTE("IP Mute"),
    KICK("Kick"),
    WARN("Warn"),
    SOFTBAN("SoftBan"),
    BLACKLIST("Blacklist");

    private final String displayName;

    PunishmentType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns a human-friendly display name for this punishment type.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns true if this punishment type is temporary (has an expiration).
     */
    public boolean isTemporary() {
        // Only the two TEMP_ types count here. Punishment never consults this, so a record of any
        // type may carry an expiration.
        return this == TEMP_BAN || this == TEMP_MUTE;
    }

    /**
     * Returns true if this punishment type prevents the player from joining.
     */
    public boolean blocksLogin() {
        // KICK, WARN and SOFTBAN fall in none of the login, chat or IP groups.
        return this == BAN || this == TEMP_BAN || this == IP_BAN || this == BLACKLIST;
    }

    /**
     * Returns true if this punishment type prevents the player from chatting.
     */
    public boolean blocksChat() {
        return this == MUTE || this == TEMP_MUTE || this == IP_MUTE;
    }

    /**
     * Returns true if this punishment uses IP for matching.
     */
    public boolean isIpBased() {
        return this == IP_BAN || this == IP_MUTE;
    }
}
