/*
 * Holds one punishment record as an immutable value assembled through the nested builder, plus
 * helpers that judge expiry against the clock. The builder starts with defaults (timestamp at
 * builder creation, permanent expiration, active, not silent), and build() copies its fields into
 * the final ones, so changing or reusing a builder later leaves earlier records untouched. Expiry
 * helpers read System.currentTimeMillis on every call instead of caching a result.
 */
package com.draletor.lightbans.model;

import com.draletor.lightbans.domain.PunishmentType;

import java.util.UUID;

/**
 * Represents a single punishment record.
 * Immutable after creation — all fields are final.
 */
public final class Punishment {

    private final int id;
    private final UUID uuid;
    private final String playerName;
    private final String ip;
    private final PunishmentType type;
    private final String reason;
    private final String executor;
    private final long timestamp;
    /**
     * Any value other than -1 is an absolute epoch-millisecond instant, not a duration.
     */
    private final long expiration; // -1 = permanent
    /**
     * A stored flag only: hasExpired and getRemainingTime never read it, and nothing here clears
     * it when the expiration passes.
     */
    private final boolean active;
    private final boolean silent;

    private Punishment(Builder builder) {
        this.id = builder.id;
        this.uuid = builder.uuid;
        this.playerName = builder.playerName;
        this.ip = builder.ip;
        this.type = builder.type;
        this.reason = builder.reason;
        this.executor = builder.executor;
        this.timestamp = builder.timestamp;
        this.expiration = builder.expiration;
        this.active = builder.active;
        this.silent = builder.silent;
    }

    public int getId() {
        return id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getIp() {
        return ip;
    }

    public PunishmentType getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public String getExecutor() {
        return executor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getExpiration() {
        return expiration;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns true if this punishment has no expiration (permanent).
     */
    public boolean isPermanent() {
        // Only exactly -1 counts as permanent; another negative value is treated as a past
        // instant, so hasExpired returns true for it.
        return expiration == -1L;
    }

    /**
     * Returns true if this punishment has expired based on the current time.
     * Permanent punishments never expire.
     */
    public boolean hasExpired() {
        // The comparison is inclusive: with expiration 1000 and the clock at 1000, the record
        // counts as expired.
        return !isPermanent() && System.currentTimeMillis() >= expiration;
    }

    /**
     * Returns remaining time in milliseconds, or -1 for permanent.
     */
    public long getRemainingTime() {
        if (isPermanent())
            return -1L;

        long remaining = expiration - System.currentTimeMillis();
        // Clamping keeps past instants at 0, e.g. expiration 5000 at time 7000 gives -2000,
        // returned as 0, so 0 means expired while -1 still means permanent.
        return Math.max(remaining, 0L);
    }

    // ======================================================================
    // Builder
    // ======================================================================

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int id;
        private UUID uuid;
        private String playerName;
        private String ip;
        private PunishmentType type;
        private String reason;
        private String executor;
        /**
         * Captured when the builder is created, not when build() runs.
         */
        private long timestamp = System.currentTimeMillis();
        /**
         * Nothing ties this to the type, so a TEMP_BAN built without an expiration is permanent.
         */
        private long expiration = -1L;
        private boolean active = true;
        private boolean silent = false;

        public Builder id(int id) { this.id = id; return this; }
        public Builder uuid(UUID uuid) { this.uuid = uuid; return this; }
        public Builder playerName(String playerName) { this.playerName = playerName; return this; }
        public Builder ip(String ip) { this.ip = ip; return this; }
        public Builder type(PunishmentType type) { this.type = type; return this; }
        public Builder reason(String reason) { this.reason = reason; return this; }
        public Builder executor(String executor) { this.executor = executor; return this; }
        public Builder timestamp(long timestamp) { this.timestamp = timestamp; return this; }
        public Builder expiration(long expiration) { this.expiration = expiration; return this; }
        public Builder active(boolean active) { this.active = active; return this; }
        public Builder silent(boolean silent) { this.silent = silent; return this; }

        public Punishment build() {
            // No checks run here, so unset reference fields stay null and id stays 0.
            return new Punishment(this);
        }
    }
}
