package com.draletor.lightbans.domain;

/** Where a punishment stands: in force, lapsed, lifted by staff, or done at once (kicks). */
public enum PunishmentStatus {
    ACTIVE,
    EXPIRED,
    REVOKED,
    COMPLETED
}
