/*
 * Storage contract for player profiles and punishment rows, with every call but close able to
 * throw SQLException. PunishmentService invokes these methods only from executor threads.
 */
package com.draletor.lightbans.storage;

import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentType;

import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface LightBansDatabase extends AutoCloseable {
	void migrate() throws SQLException;
	void upsertProfile(UUID uuid, String name, String ip, Instant seenAt) throws SQLException;
	Optional<UUID> findUuid(String name) throws SQLException;
	Optional<String> latestIp(UUID uuid) throws SQLException;
	List<String> playersForIp(String ip) throws SQLException;
	/**
	 * The service passes a null expiresAt for punishments with no end time.
	 */
	Punishment create(UUID uuid, String name, String ip, PunishmentType type, String reason, String actor, Instant expiresAt) throws SQLException;
	/**
	 * Returns how many punishments of the given types were revoked.
	 */
	int revoke(UUID uuid, Set<PunishmentType> types, String actor, String reason) throws SQLException;
	int expireDue() throws SQLException;
	List<Punishment> history(UUID uuid, int page, int size) throws SQLException;
	List<Punishment> activeFor(UUID uuid, String ip) throws SQLException;
	List<Punishment> activeBans(int page, int size) throws SQLException;
	List<Punishment> activeMutes(int page, int size) throws SQLException;
	List<Punishment> activeBansByIp(String ip) throws SQLException;
	int countActiveWarns(UUID uuid) throws SQLException;
	int countWarnMutes(UUID uuid) throws SQLException;
	/**
	 * Paired with countWarnMutes. The service reads this only when that count is above zero.
	 */
	Instant lastWarnMuteAt(UUID uuid) throws SQLException;
	@Override void close();
}
