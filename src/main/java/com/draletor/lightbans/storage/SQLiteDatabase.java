/*
 * Stores player profiles, a log of player connections, and punishments with an audit trail of
 * status changes, all in one SQLite file reached through a Hikari pool. `migrate` must run before
 * the other calls, since it creates the tables, adds any missing columns and builds the indexes.
 * `create` and `changeStatus` write a punishment row and its event row in one manual transaction
 * on a single connection. Afterwards they restore autocommit. Active-punishment reads filter on
 * both `status` and `expires_at` against the current time. `expireDue` is what writes the EXPIRED
 * status.
 */
package com.draletor.lightbans.storage;

import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentStatus;
import com.draletor.lightbans.domain.PunishmentType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** SQLite database with ordered, indexed punishment history. */
public final class SQLiteDatabase implements LightBansDatabase {
    /**
     * The pool is capped at one connection, so calls that use the database take turns on it.
     */
    private final HikariDataSource source;

    public SQLiteDatabase(File folder, String fileName) {
        HikariConfig config = new HikariConfig();
        // The ".db" suffix is added here, so folder "plugins/LightBans" with fileName "data" gives
        // "jdbc:sqlite:" plus the absolute path ending in "data.db".
        config.setJdbcUrl("jdbc:sqlite:" + new File(folder, fileName + ".db").getAbsolutePath());
        config.setDriverClassName("org.sqlite.JDBC");
        config.setMaximumPoolSize(1);
        config.setPoolName("LightBans-SQLite");
        // Connections start in autocommit mode. `create` and `changeStatus` switch this off and
        // reset it in `finally`, so the connection goes back to the pool in this mode.
        config.setAutoCommit(true);
        this.source = new HikariDataSource(config);
    }

    @Override public void migrate() throws SQLException {
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            // Puts the database file in write-ahead-log journal mode; SQLite keeps this setting in
            // the file itself.
            s.executeUpdate("PRAGMA journal_mode=WAL");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS player_profiles (uuid TEXT PRIMARY KEY, last_name TEXT NOT NULL, last_ip TEXT, last_seen INTEGER NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS player_connections (uuid TEXT NOT NULL, player_name TEXT NOT NULL, ip TEXT, connected_at INTEGER NOT NULL)");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS punishments (id INTEGER PRIMARY KEY AUTOINCREMENT, target_uuid TEXT, target_name TEXT NOT NULL, ip TEXT, type TEXT NOT NULL, reason TEXT NOT NULL, actor TEXT NOT NULL, created_at INTEGER NOT NULL, expires_at INTEGER, status TEXT NOT NULL, revoked_by TEXT, revoked_at INTEGER, revoke_reason TEXT)");
            // `CREATE TABLE IF NOT EXISTS` leaves an older punishments table as it was. These
            // checks add any column it lacks; on a fresh table each check finds the column and
            // does nothing.
            addColumnIfMissing(c, "punishments", "target_uuid", "TEXT");
            addColumnIfMissing(c, "punishments", "ip", "TEXT");
            addColumnIfMissing(c, "punishments", "revoked_by", "TEXT");
            addColumnIfMissing(c, "punishments", "revoked_at", "INTEGER");
            addColumnIfMissing(c, "punishments", "revoke_reason", "TEXT");
            addColumnIfMissing(c, "punishments", "expires_at", "INTEGER");
            s.executeUpdate("CREATE TABLE IF NOT EXISTS punishment_events (id INTEGER PRIMARY KEY AUTOINCREMENT, punishment_id INTEGER NOT NULL, action TEXT NOT NULL, actor TEXT NOT NULL, occurred_at INTEGER NOT NULL, detail TEXT, FOREIGN KEY (punishment_id) REFERENCES punishments(id))");
            // These indexes back the history ordering, the IP and status lookups, the active-list
            // filters, the event timeline and `playersForIp`.
            s.executeUpdate("CREATE INDEX IF NOT EXISTS punishments_target_time ON punishments(target_uuid, created_at DESC)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS punishments_ip_status ON punishments(ip, status)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS punishments_active_type ON punishments(status, type, expires_at)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS events_punishment_time ON punishment_events(punishment_id, occurred_at DESC)");
            s.executeUpdate("CREATE INDEX IF NOT EXISTS connections_ip_time ON player_connections(ip, connected_at DESC)");
        }
    }

    /**
     * `INSERT OR REPLACE` on the uuid key rewrites the whole profile row, so a null ip also clears
     * `last_ip`. The two statements run in autocommit, not as one transaction.
     */
    @Override public void upsertProfile(UUID uuid, String name, String ip, Instant now) throws SQLException {
        try (Connection c = source.getConnection();
             PreparedStatement p = c.prepareStatement("INSERT OR REPLACE INTO player_profiles (uuid,last_name,last_ip,last_seen) VALUES (?,?,?,?)")) {
            p.setString(1, uuid.toString()); p.setString(2, name); p.setString(3, ip); p.setLong(4, now.toEpochMilli()); p.executeUpdate();
            // A connection row is logged only when an ip is given, so `playersForIp` never sees
            // address-less entries.
            if (ip != null) try (PreparedStatement log = c.prepareStatement("INSERT INTO player_connections(uuid,player_name,ip,connected_at) VALUES(?,?,?,?)")) { log.setString(1, uuid.toString()); log.setString(2, name); log.setString(3, ip); log.setLong(4, now.toEpochMilli()); log.executeUpdate(); }
        }
    }

    /**
     * Profiles are searched first, by their last known name without regard to case. If none
     * matches, the uuid is taken from the most recent punishment whose target name matches and
     * whose uuid is stored.
     */
    @Override public Optional<UUID> findUuid(String name) throws SQLException {
        try (Connection c = source.getConnection()) {
            try (PreparedStatement p = c.prepareStatement("SELECT uuid FROM player_profiles WHERE LOWER(last_name)=LOWER(?)")) {
                p.setString(1, name);
                try (ResultSet r = p.executeQuery()) { if (r.next()) return Optional.of(UUID.fromString(r.getString(1))); }
            }
            try (PreparedStatement p = c.prepareStatement("SELECT target_uuid FROM punishments WHERE LOWER(target_name)=LOWER(?) AND target_uuid IS NOT NULL ORDER BY created_at DESC LIMIT 1")) {
                p.setString(1, name);
                try (ResultSet r = p.executeQuery()) { if (r.next()) return Optional.of(UUID.fromString(r.getString(1))); }
            }
            return Optional.empty();
        }
    }

    /**
     * Empty both when no profile exists and when the profile's `last_ip` is null.
     */
    @Override public Optional<String> latestIp(UUID uuid) throws SQLException {
        try (Connection c = source.getConnection(); PreparedStatement p = c.prepareStatement("SELECT last_ip FROM player_profiles WHERE uuid=?")) {
            p.setString(1, uuid.toString()); try (ResultSet r = p.executeQuery()) { return r.next() ? Optional.ofNullable(r.getString(1)) : Optional.empty(); }
        }
    }

    @Override public List<String> playersForIp(String ip) throws SQLException {
        // Grouping by uuid and name lists each name an account used on this address once, newest
        // connection first. The same name under two uuids appears twice.
        try (Connection c = source.getConnection(); PreparedStatement p = c.prepareStatement("SELECT player_name, MAX(connected_at) AS seen FROM player_connections WHERE ip=? GROUP BY uuid,player_name ORDER BY seen DESC")) {
            p.setString(1, ip); try (ResultSet r = p.executeQuery()) { List<String> names = new ArrayList<>(); while (r.next()) names.add(r.getString(1)); return names; }
        }
    }

    @Override public Punishment create(UUID targetId, String targetName, String ip, PunishmentType type, String reason, String actor, Instant expiresAt) throws SQLException {
        Instant now = Instant.now();
        // A KICK has nothing left to enforce, so it is stored as COMPLETED straight away; every
        // other type starts ACTIVE.
        PunishmentStatus initialStatus = type == PunishmentType.KICK ? PunishmentStatus.COMPLETED : PunishmentStatus.ACTIVE;
        try (Connection c = source.getConnection()) {
            c.setAutoCommit(false);
            try (PreparedStatement p = c.prepareStatement("INSERT INTO punishments(target_uuid,target_name,ip,type,reason,actor,created_at,expires_at,status) VALUES(?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                p.setString(1, targetId == null ? null : targetId.toString()); p.setString(2, targetName); p.setString(3, ip); p.setString(4, type.name()); p.setString(5, reason); p.setString(6, actor); p.setLong(7, now.toEpochMilli());
                // A null `expiresAt` is stored as SQL NULL. The active queries treat that as never
                // expiring.
                if (expiresAt == null) p.setNull(8, Types.BIGINT); else p.setLong(8, expiresAt.toEpochMilli()); p.setString(9, initialStatus.name());
                // With no generated key the id is unknown, so an exception is thrown, which rolls
                // back the insert.
                p.executeUpdate(); long id; try (ResultSet keys = p.getGeneratedKeys()) { if (!keys.next()) throw new SQLException("No generated punishment id"); id = keys.getLong(1); }
                // The CREATED event shares the row's timestamp and transaction. The returned
                // Punishment uses that same `now` rather than re-reading the row.
                event(c, id, "CREATED", actor, now, reason); c.commit(); return new Punishment(id, targetId, targetName, ip, type, reason, actor, now, expiresAt, initialStatus);
            } catch (SQLException e) { c.rollback(); throw e; }
            finally { c.setAutoCommit(true); }
        }
    }

    /**
     * Revoking also matches EXPIRED rows, so an elapsed punishment can still be marked REVOKED. No
     * expiry filter is applied.
     */
    @Override public int revoke(UUID target, Set<PunishmentType> types, String actor, String reason) throws SQLException { return changeStatus(target, null, Set.of(PunishmentStatus.ACTIVE, PunishmentStatus.EXPIRED), types, PunishmentStatus.REVOKED, actor, reason); }
    /**
     * Only ACTIVE rows of any type whose `expires_at` is set and at or before now are moved to
     * EXPIRED, with actor "System".
     */
    @Override public int expireDue() throws SQLException { return changeStatus(null, Instant.now(), Set.of(PunishmentStatus.ACTIVE), EnumSet.allOf(PunishmentType.class), PunishmentStatus.EXPIRED, "System", "Duration elapsed"); }

    private int changeStatus(UUID target, Instant expiry, Set<PunishmentStatus> matchStatuses, Set<PunishmentType> types, PunishmentStatus result, String actor, String detail) throws SQLException {
        // One placeholder is emitted per set element. For example, 2 statuses and 3 types give
        // "status IN (?,?) AND type IN (?,?,?)".
        StringBuilder sql = new StringBuilder("SELECT id FROM punishments WHERE status IN (" + String.join(",", Collections.nCopies(matchStatuses.size(), "?")) + ") AND type IN (" + String.join(",", Collections.nCopies(types.size(), "?")) + ")");
        // Rows stored without a uuid still match when their target name equals, ignoring case, the
        // profile's last name for this uuid.
        if (target != null) sql.append(" AND (target_uuid=? OR (target_uuid IS NULL AND LOWER(target_name)=(SELECT LOWER(last_name) FROM player_profiles WHERE uuid=?)))");
        if (expiry != null) sql.append(" AND expires_at IS NOT NULL AND expires_at<=?");
        try (Connection c = source.getConnection()) {
            c.setAutoCommit(false);
            try (PreparedStatement select = c.prepareStatement(sql.toString())) {
                // Binding must follow the order the clauses were appended: statuses, then types,
                // then the uuid twice, then the expiry time.
                int n = 1; for (PunishmentStatus s : matchStatuses) select.setString(n++, s.name()); for (PunishmentType t : types) select.setString(n++, t.name());
                if (target != null) { select.setString(n++, target.toString()); select.setString(n++, target.toString()); }
                if (expiry != null) select.setLong(n, expiry.toEpochMilli());
                List<Long> ids = new ArrayList<>(); try (ResultSet r = select.executeQuery()) { while (r.next()) ids.add(r.getLong(1)); }
                // The transaction is committed even when no rows match, to close it before
                // autocommit is restored.
                if (ids.isEmpty()) { c.commit(); return 0; }
                try (PreparedStatement update = c.prepareStatement("UPDATE punishments SET status=?,revoked_by=?,revoked_at=?,revoke_reason=? WHERE id=?")) {
                    // All rows share one timestamp. Each id gets an event named after the new
                    // status, inserted at once, while the updates are batched and run afterwards;
                    // both commit together. Expiry also fills the `revoked_*` columns.
                    Instant now=Instant.now(); for (long id : ids) { update.setString(1, result.name()); update.setString(2, actor); update.setLong(3, now.toEpochMilli()); update.setString(4, detail); update.setLong(5, id); update.addBatch(); event(c,id,result.name(),actor,now,detail); }
                    update.executeBatch();
                }
                c.commit(); return ids.size();
            } catch (SQLException e) { c.rollback(); throw e; } finally { c.setAutoCommit(true); }
        }
    }

    /**
     * Pages start at zero: page 2 with size 10 gives OFFSET 20. `id DESC` orders rows created in
     * the same millisecond.
     */
    @Override public List<Punishment> history(UUID uuid, int page, int size) throws SQLException { return query("SELECT * FROM punishments WHERE target_uuid=? ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?", p -> { p.setString(1, uuid.toString()); p.setInt(2, size); p.setInt(3, page*size); }); }
    /**
     * Rows past `expires_at` are excluded even before `expireDue` marks them. An address matches
     * only IP_BAN and IP_MUTE rows. A null ip compares as unknown in SQL, so then only the uuid
     * can match.
     */
    @Override public List<Punishment> activeFor(UUID uuid, String ip) throws SQLException { return query("SELECT * FROM punishments WHERE status='ACTIVE' AND (expires_at IS NULL OR expires_at>?) AND (target_uuid=? OR (ip=? AND type IN ('IP_BAN','IP_MUTE'))) ORDER BY created_at DESC", p -> { p.setLong(1, Instant.now().toEpochMilli()); p.setString(2, uuid.toString()); p.setString(3, ip); }); }
    @Override public List<Punishment> activeBans(int page, int size) throws SQLException { return query("SELECT * FROM punishments WHERE status='ACTIVE' AND (expires_at IS NULL OR expires_at>?) AND type IN ('BAN','IP_BAN') ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?", p -> { p.setLong(1, Instant.now().toEpochMilli()); p.setInt(2, size); p.setInt(3, page*size); }); }
    @Override public List<Punishment> activeMutes(int page, int size) throws SQLException { return query("SELECT * FROM punishments WHERE status='ACTIVE' AND (expires_at IS NULL OR expires_at>?) AND type IN ('MUTE','IP_MUTE') ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?", p -> { p.setLong(1, Instant.now().toEpochMilli()); p.setInt(2, size); p.setInt(3, page*size); }); }
    /**
     * Plain BAN rows count here too when the ip stored with them equals the given address.
     */
    @Override public List<Punishment> activeBansByIp(String ip) throws SQLException { return query("SELECT * FROM punishments WHERE status='ACTIVE' AND (expires_at IS NULL OR expires_at>?) AND ip=? AND type IN ('BAN','IP_BAN') ORDER BY created_at DESC", p -> { p.setLong(1, Instant.now().toEpochMilli()); p.setString(2, ip); }); }
    @Override public int countActiveWarns(UUID uuid) throws SQLException { try (Connection c = source.getConnection(); PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM punishments WHERE status='ACTIVE' AND (expires_at IS NULL OR expires_at>?) AND type='WARN' AND target_uuid=?")) { p.setLong(1, Instant.now().toEpochMilli()); p.setString(2, uuid.toString()); try (ResultSet r=p.executeQuery()){ return r.next()?r.getInt(1):0; }}}
    /**
     * Counts MUTE rows whose actor is the literal "LightBans", whatever their status or expiry.
     */
    @Override public int countWarnMutes(UUID uuid) throws SQLException { try (Connection c=source.getConnection(); PreparedStatement p=c.prepareStatement("SELECT COUNT(*) FROM punishments WHERE type='MUTE' AND actor='LightBans' AND target_uuid=?")) { p.setString(1, uuid.toString()); try(ResultSet r=p.executeQuery()){return r.next()?r.getInt(1):0;}}}
    /**
     * Returns `Instant.EPOCH` when no such mute exists, so time comparisons treat it as long past.
     */
    @Override public Instant lastWarnMuteAt(UUID uuid) throws SQLException { try (Connection c=source.getConnection(); PreparedStatement p=c.prepareStatement("SELECT created_at FROM punishments WHERE type='MUTE' AND actor='LightBans' AND target_uuid=? ORDER BY created_at DESC LIMIT 1")) { p.setString(1, uuid.toString()); try(ResultSet r=p.executeQuery()){return r.next()?Instant.ofEpochMilli(r.getLong(1)):Instant.EPOCH;}}}

    /**
     * `Binder` sets the parameters, and every row is mapped through `row`. The result is an empty
     * list when nothing matches.
     */
    private List<Punishment> query(String sql, Binder binder) throws SQLException {
        try (Connection c = source.getConnection(); PreparedStatement p = c.prepareStatement(sql)) { binder.bind(p); try (ResultSet r = p.executeQuery()) { List<Punishment> out = new ArrayList<>(); while (r.next()) out.add(row(r)); return out; } }
    }

    private Punishment row(ResultSet r) throws SQLException {
        String uuid = r.getString("target_uuid");
        // `expires_at` is tested with `getObject` because `getLong` returns 0 for NULL, which
        // would read as the epoch. Unknown type or status names make `valueOf` throw
        // `IllegalArgumentException`.
        return new Punishment(r.getLong("id"), uuid == null ? null : UUID.fromString(uuid), r.getString("target_name"), r.getString("ip"), PunishmentType.valueOf(r.getString("type")), r.getString("reason"), r.getString("actor"), Instant.ofEpochMilli(r.getLong("created_at")), r.getObject("expires_at") == null ? null : Instant.ofEpochMilli(r.getLong("expires_at")), PunishmentStatus.valueOf(r.getString("status")));
    }

    /**
     * Uses the caller's connection so the event joins the caller's open transaction.
     */
    private void event(Connection c, long id, String action, String actor, Instant time, String detail) throws SQLException { try(PreparedStatement p=c.prepareStatement("INSERT INTO punishment_events(punishment_id,action,actor,occurred_at,detail) VALUES(?,?,?,?,?)")){p.setLong(1,id);p.setString(2,action);p.setString(3,actor);p.setLong(4,time.toEpochMilli());p.setString(5,detail);p.executeUpdate();}}
    @Override public void close() { source.close(); }
    /**
     * Looks up the column through JDBC metadata. The table, column and type are joined into the
     * SQL text as given.
     */
    private void addColumnIfMissing(Connection c, String table, String column, String type) throws SQLException { try (ResultSet r = c.getMetaData().getColumns(null, null, table, column)) { if (!r.next()) try (Statement s = c.createStatement()) { s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type); } } }
    /**
     * Unlike `Consumer`, this lets the binding lambdas throw `SQLException`.
     */
    @FunctionalInterface private interface Binder { void bind(PreparedStatement s) throws SQLException; }
}
