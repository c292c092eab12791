package com.draletor.lightbans.domain;

import java.time.Instant;
import java.util.UUID;

/** One stored punishment, as the database reads and writes it. A null expiresAt means permanent. */
public record Punishment(long id, UUID targetId, String targetName, String ip, PunishmentType type, String reason,
                         String actor, Instant createdAt, Instant expiresAt, PunishmentStatus status) {

    public boolean permanent() {
        return expiresAt == null;
    }
}
