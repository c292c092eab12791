/*
 * Coordinates punishments: each database call runs on the supplied executor, and the service
 * layers the warn-to-mute escalation and in-game enforcement on top. Public query and write
 * methods return futures. A checked failure is wrapped in CompletionException, so the future
 * completes exceptionally. Fire-and-forget tasks (profile saves, expiry, escalation) log failures
 * instead. Results that touch players are sent back through plugin.onMain.
 */
package com.draletor.lightbans.service;

import com.draletor.lightbans.LightBansPlugin;
import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentType;
import com.draletor.lightbans.storage.LightBansDatabase;
import com.draletor.lightbans.util.DurationParser;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PunishmentService {
	private final LightBansPlugin plugin;
	private final LightBansDatabase database;
	private final ExecutorService executor;

	public PunishmentService(LightBansPlugin plugin, LightBansDatabase database, ExecutorService executor) {
		this.plugin = plugin;
		this.database = database;
		this.executor = executor;
	}

	public CompletableFuture<Punishment> punish(UUID id, String name, String ip, PunishmentType type, String reason, String actor, Duration duration) {
		// The expiry is computed on the calling thread before the task is queued. A null or zero
		// duration stores a null expiry, and a 2h duration stores now + 2h.
		Instant expires = duration == null || duration.isZero() ? null : Instant.now().plus(duration);
		return CompletableFuture.supplyAsync(() -> {
			try {
				Punishment p = database.create(id, name, ip, type, reason, actor, expires);
				// The new warn is already stored, so it counts toward the threshold. Escalation
				// runs inline on the same executor thread, and warns without a UUID never
				// escalate.
				if (type == PunishmentType.WARN && id != null) checkWarnThresholds(id, name, ip, actor);
				return p;
			} catch (Exception e) { throw new CompletionException(e); }
		}, executor);
	}

	// Once active warns reach warns.threshold, they are revoked and replaced by a mute. Each such mute lasts twice as long as
	// the previous one; if the last one is less than warns.permanent-after-days old, the new mute is permanent instead.
	private void checkWarnThresholds(UUID id, String name, String ip, String actor) {
		int threshold = plugin.getConfig().getInt("warns.threshold", 3);
		int count;
		try { count = database.countActiveWarns(id); } catch (Exception e) { plugin.getLogger().warning("Could not count warns: " + e.getMessage()); return; }
		// With the default threshold of 3, the third active warn is the first that escalates.
		if (count < threshold) return;

		int pastMutes;
		Instant lastMuteAt;
		try {
			pastMutes = database.countWarnMutes(id);
			lastMuteAt = database.lastWarnMuteAt(id);
		} catch (Exception e) { plugin.getLogger().warning("Could not load warn mute history: " + e.getMessage()); return; }

		int permanentAfterDays = plugin.getConfig().getInt("warns.permanent-after-days", 30);
		// If no warn mute has happened yet, the first escalation is always timed.
		boolean permanent = pastMutes > 0 && Duration.between(lastMuteAt, Instant.now()).toDays() < permanentAfterDays;
		// An unparseable base duration, or a missing one with a default that fails to parse, falls
		// back to three hours.
		Duration baseDur = DurationParser.parse(plugin.getConfig().getString("warns.base-duration", "3h")).orElse(Duration.ofHours(3));
		// Capping the shift at 62 keeps 1L << n a positive long. With a base of 3h, mutes #1, #2
		// and #3 last 3h, 6h and 12h. A permanent result uses ZERO, which the next line turns into
		// a null expiry.
		Duration muteDur = permanent ? Duration.ZERO : baseDur.multipliedBy(1L << Math.min(pastMutes, 62));

		String reason = "Reached " + threshold + " warnings (mute #" + (pastMutes + 1) + ")";
		try {
			// Clear the warns that triggered this mute so counting starts over.
			database.revoke(id, Set.of(PunishmentType.WARN), "LightBans", "Warn threshold reached");
			Instant expires = muteDur.isZero() ? null : Instant.now().plus(muteDur);
			Punishment p = database.create(id, name, ip, PunishmentType.MUTE, reason, "LightBans", expires);
			// The mute is stored on the executor thread, then the broadcast and the player lookup
			// and message are handed to plugin.onMain. The target is told only if online at that
			// point.
			plugin.onMain(() -> {
				plugin.broadcast(p);
				Player online = Bukkit.getPlayer(id);
				if (online != null) online.sendMessage(plugin.muteMessage(p));
			});
		} catch (Exception e) { plugin.getLogger().warning("Could not apply warn threshold mute: " + e.getMessage()); }
	}

	/**
	 * The result is the row count reported by the database for the matching active punishments.
	 */
	public CompletableFuture<Integer> revoke(UUID id, Set<PunishmentType> types, String actor, String reason) {
		return CompletableFuture.supplyAsync(() -> {
			try { return database.revoke(id, types, actor, reason); }
			catch (Exception e) { throw new CompletionException(e); }
		}, executor);
	}

	public CompletableFuture<Optional<UUID>> find(String name) {
		return CompletableFuture.supplyAsync(() -> {
			try { return database.findUuid(name); } catch (Exception e) { throw new CompletionException(e); }
		}, executor);
	}

	public CompletableFuture<List<Punishment>> history(UUID id, int page, int size) {
		return CompletableFuture.supplyAsync(() -> { try { return database.history(id, page, size); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	public CompletableFuture<List<Punishment>> active(UUID id, String ip) {
		return CompletableFuture.supplyAsync(() -> { try { return database.activeFor(id, ip); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	public CompletableFuture<List<Punishment>> activeBans(int page, int size) {
		return CompletableFuture.supplyAsync(() -> { try { return database.activeBans(page, size); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	public CompletableFuture<List<Punishment>> activeMutes(int page, int size) {
		return CompletableFuture.supplyAsync(() -> { try { return database.activeMutes(page, size); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	public CompletableFuture<List<Punishment>> activeBansByIp(String ip) {
		return CompletableFuture.supplyAsync(() -> { try { return database.activeBansByIp(ip); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	public CompletableFuture<Optional<String>> latestIp(UUID id) {
		return CompletableFuture.supplyAsync(() -> { try { return database.latestIp(id); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	public CompletableFuture<List<String>> playersForIp(String ip) {
		return CompletableFuture.supplyAsync(() -> { try { return database.playersForIp(ip); } catch (Exception e) { throw new CompletionException(e); } }, executor);
	}

	/**
	 * The address is read before the task is queued, so only the player object and IP string cross
	 * threads. A null address saves a null IP.
	 */
	public void remember(Player player) {
		InetSocketAddress address = player.getAddress();
		String ip = address == null ? null : address.getAddress().getHostAddress();
		CompletableFuture.runAsync(() -> {
			try { database.upsertProfile(player.getUniqueId(), player.getName(), ip, Instant.now()); }
			catch (Exception e) { plugin.getLogger().warning("Could not save profile: " + e.getMessage()); }
		}, executor);
	}

	public void enforce(Player player, Punishment punishment) {
		// The login check comes first, so a type that both blocks login and blocks chat only
		// kicks.
		if (punishment.type().blocksLogin()) player.kickPlayer(plugin.banMessage(punishment));
		else if (punishment.type().blocksChat()) player.sendMessage(plugin.muteMessage(punishment));
	}

	/**
	 * Returns immediately. Failures are logged, not propagated, and the count returned by
	 * expireDue is discarded.
	 */
	public void expire() {
		CompletableFuture.runAsync(() -> {
			try { database.expireDue(); }
			catch (Exception e) { plugin.getLogger().warning("Could not expire punishments: " + e.getMessage()); }
		}, executor);
	}

	/**
	 * Same null-address handling as remember, giving a null string when the player has no socket
	 * address.
	 */
	public static String ip(Player p) {
		return p.getAddress() == null ? null : p.getAddress().getAddress().getHostAddress();
	}
}
