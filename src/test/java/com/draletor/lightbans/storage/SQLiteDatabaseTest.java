/*
 * Runs the SQLite store on a fresh database in a temporary folder, migrated before each test and
 * holding one profile, Steve on 10.0.0.5. Each test creates punishments and then reads their
 * statuses back through history. The expected lists show that history returns the newest row
 * first.
 */
package com.draletor.lightbans.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentStatus;
import com.draletor.lightbans.domain.PunishmentType;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteDatabaseTest {
    @TempDir Path folder;
    SQLiteDatabase db;
    final UUID steve = UUID.randomUUID();

    @BeforeEach
    void open() throws Exception {
        db = new SQLiteDatabase(folder.toFile(), "test");
        db.migrate();
        db.upsertProfile(steve, "Steve", "10.0.0.5", Instant.now());
    }

    @AfterEach
    void close() {
        db.close();
    }

    List<PunishmentStatus> statuses() throws Exception {
        // Reduces the history to the status of each row, newest first.
        return db.history(steve, 0, 10).stream().map(Punishment::status).toList();
    }

    @Test
    void expiryTakesOnlyDueRows() throws Exception {
        db.create(steve, "Steve", null, PunishmentType.BAN, "due", "Admin", Instant.now().minusSeconds(1));
        db.create(steve, "Steve", null, PunishmentType.MUTE, "later", "Admin", Instant.now().plusSeconds(600));
        db.create(steve, "Steve", null, PunishmentType.WARN, "permanent", "Admin", null);
        assertEquals(1, db.expireDue());
        // The WARN has no expiry and the MUTE is due in ten minutes, so both stay active. Only the
        // BAN from a second ago expires, and it appears last because it is the oldest row.
        assertEquals(List.of(PunishmentStatus.ACTIVE, PunishmentStatus.ACTIVE, PunishmentStatus.EXPIRED), statuses());
        // Rows that are already expired are not counted again.
        assertEquals(0, db.expireDue());
    }

    @Test
    void revokeTakesActiveAndExpiredRowsOfTheTypesOnly() throws Exception {
        db.create(steve, "Steve", null, PunishmentType.BAN, "lapsed", "Admin", Instant.now().minusSeconds(1));
        db.expireDue();
        db.create(steve, "Steve", "10.0.0.5", PunishmentType.IP_BAN, "ip", "Admin", null);
        db.create(steve, "Steve", null, PunishmentType.MUTE, "other type", "Admin", null);
        db.create(steve, "Steve", null, PunishmentType.KICK, "kick", "Admin", null);
        // The count is 2: the active IP_BAN and the expired BAN. The KICK is in the set but stays
        // COMPLETED, and the MUTE is of another type.
        assertEquals(2, db.revoke(steve, Set.of(PunishmentType.BAN, PunishmentType.IP_BAN, PunishmentType.KICK), "Admin", "sorry"));
        assertEquals(List.of(PunishmentStatus.COMPLETED, PunishmentStatus.ACTIVE, PunishmentStatus.REVOKED, PunishmentStatus.REVOKED), statuses());
        // Revoked rows are not revoked a second time.
        assertEquals(0, db.revoke(steve, Set.of(PunishmentType.BAN), "Admin", "again"));
    }

    @Test
    void revokeFindsRowsStoredWithoutUuidByTheProfileName() throws Exception {
        // The row has no UUID and a lowercase name, yet revoke by Steve's UUID finds it through
        // the profile name "Steve".
        db.create(null, "steve", "10.0.0.5", PunishmentType.IP_BAN, "by name", "Admin", null);
        assertEquals(1, db.activeBansByIp("10.0.0.5").size());
        assertEquals(1, db.revoke(steve, Set.of(PunishmentType.IP_BAN), "Admin", "sorry"));
        assertEquals(0, db.activeBansByIp("10.0.0.5").size());
    }
}
