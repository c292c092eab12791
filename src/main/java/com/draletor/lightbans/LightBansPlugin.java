/*
 * Bootstraps the plugin: it writes default resources, opens the SQLite store, builds the
 * punishment service on a two-thread daemon pool, and binds command executors and event listeners.
 * It also runs the once-a-second expiry task. Afterwards, commands and listeners call back into it
 * to render message templates into legacy-coded text or Adventure components and to broadcast
 * punishments to online players. Each broadcast first queues a Discord webhook post on the same
 * pool the database uses. `onDisable` drains that pool before closing the database, so queued
 * writes and webhook posts still get a chance to finish.
 */
package com.draletor.lightbans;

import com.draletor.lightbans.command.MenuCommand;
import com.draletor.lightbans.command.ModerationCommand;
import com.draletor.lightbans.command.ProfileCommand;
import com.draletor.lightbans.domain.Punishment;
import com.draletor.lightbans.domain.PunishmentType;
import com.draletor.lightbans.listener.ModerationListener;
import com.draletor.lightbans.menu.MenuListener;
import com.draletor.lightbans.menu.MenuManager;
import com.draletor.lightbans.service.PunishmentService;
import com.draletor.lightbans.storage.LightBansDatabase;
import com.draletor.lightbans.storage.SQLiteDatabase;
import com.draletor.lightbans.util.BroadcastSender;
import com.draletor.lightbans.util.DiscordWebhook;
import com.draletor.lightbans.util.DurationParser;
import com.draletor.lightbans.util.MessageBundle;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LightBansPlugin extends JavaPlugin
{
    /**
     * Shared by `PunishmentService` for database work and by the Discord notifiers for webhook
     * posts, so a slow webhook can delay queued database writes.
     */
    private ExecutorService databaseExecutor;
    private LightBansDatabase database;
    private PunishmentService punishments;
    private MessageBundle messages;
    /**
     * Rebuilt by every `loadDiscord` call with the current webhook URL.
     */
    private DiscordWebhook discord;
    /**
     * The user's `discord.yml` merged with the bundled defaults; it is null until `loadDiscord`
     * first runs, which the enabled checks guard against.
     */
    private YamlConfiguration discordConfig;

    @Override
    public void onEnable()
    {
        // Neither this nor `saveResource(..., false)` overwrites a file the server owner already
        // edited.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        loadDiscord();
        // Must run after `saveDefaultConfig` so the `duration-format` section is readable.
        loadDurationLabels();
        File dataFolder = getDataFolder();
        if (!dataFolder.exists()) dataFolder.mkdirs();
        messages = new MessageBundle(new File(dataFolder, "messages.yml"));
        try
        {
            // Daemon threads keep a stuck task from blocking JVM exit, and the fixed size of two
            // limits how many database or webhook jobs run at once.
            databaseExecutor = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "LightBans-Database"); t.setDaemon(true); return t; });
            SQLiteDatabase sqlite = new SQLiteDatabase(dataFolder, getConfig().getString("database.file", "lightbans"));
            // Migration runs before the service is built, so no query reaches a table that does
            // not exist yet.
            sqlite.migrate();
            database = sqlite;
            punishments = new PunishmentService(this, database, databaseExecutor);
            ModerationCommand commands = new ModerationCommand(this, punishments);
            for (String name : new String[]{"ban", "tempban", "ipban", "mute", "muteip", "tempmute", "warn", "unban", "unmute", "unwarn", "history", "check", "kick", "lightbans"})
            {
                PluginCommand command = getCommand(name);
                // A command missing from the plugin descriptor aborts the whole startup through
                // the catch below, instead of leaving some commands silently unbound.
                if (command == null) throw new IllegalStateException("Missing plugin command: " + name);
                command.setExecutor(commands);
                command.setTabCompleter(commands);
            }
            MenuManager menus = new MenuManager(this, punishments);
            MenuCommand menuCommand = new MenuCommand(menus);
            for (String name : new String[]{"mod", "banhistory", "mutehistory", "userhistory"})
            {
                PluginCommand command = getCommand(name);
                if (command == null) throw new IllegalStateException("Missing plugin command: " + name);
                command.setExecutor(menuCommand);
                command.setTabCompleter(menuCommand);
            }
            ProfileCommand profileCommand = new ProfileCommand(this, punishments);
            for (String name : new String[]{"alts", "dupeip"}) getCommand(name).setExecutor(profileCommand);
            getServer().getPluginManager().registerEvents(new ModerationListener(this, punishments), this);
            getServer().getPluginManager().registerEvents(new MenuListener(this, menus, punishments), this);
            // Both the delay and the period are 20 ticks, which is about one second at the normal
            // 20 ticks per second. The task runs off the main thread, so `expire` must not touch
            // the Bukkit API directly.
            getServer().getScheduler().runTaskTimerAsynchronously(this, punishments::expire, 20L, 20L);
            getLogger().info("LightBans 2 enabled with H2 history storage.");
        }
        catch (Exception e)
        {
            // Any failure here leaves later fields null, and `onDisable` is written to tolerate
            // that.
            getLogger().severe("Could not start LightBans: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable()
    {
        // The null checks cover a startup that failed before these were created.
        // The pool finishes the writes already queued before the database closes.
        if (databaseExecutor != null)
        {
            databaseExecutor.shutdown();
            try { databaseExecutor.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (database != null) database.close();
    }

    /**
     * Async callbacks use this to get back onto the server thread; the work runs on a later tick,
     * not inline.
     */
    public void onMain(Runnable work) { getServer().getScheduler().runTask(this, work); }
    /**
     * Clamped so that a configured 0 or negative value, for example -3, still yields pages of one
     * entry.
     */
    public int pageSize() { return Math.max(1, getConfig().getInt("history.page-size", 8)); }
    public String message(String key) { return messages.get(key, Map.of()); }
    /**
     * Each pair is {token, value}. A null value becomes the empty string because `Map.of` rejects
     * nulls, which is why templates fed from nullable punishment fields use this helper.
     */
    private static Map<String, String> placeholders(String[]... pairs) { Map<String, String> m = new HashMap<>(); for (String[] p : pairs) m.put(p[0], p[1] == null ? "" : p[1]); return m; }
    /**
     * For a temporary punishment, `{duration}` is the time left from now until `expiresAt`, not
     * the original length. A ban issued for a day and checked six hours later shows about 18
     * hours. Permanent punishments pass null to `DurationParser.format`. `{date}` uses the
     * configured pattern in the server's default time zone.
     */
    private String render(String key, Punishment p) { return messages.get(key, placeholders(new String[]{"{player}", p.targetName()}, new String[]{"{reason}", p.reason()}, new String[]{"{executor}", p.actor()}, new String[]{"{id}", String.valueOf(p.id())}, new String[]{"{ip}", p.ip() == null ? "Unknown" : p.ip()}, new String[]{"{duration}", DurationParser.format(p.permanent() ? null : Duration.between(Instant.now(), p.expiresAt()))}, new String[]{"{date}", DateTimeFormatter.ofPattern(getConfig().getString("date-format", "dd/MM/yyyy HH:mm")).withZone(ZoneId.systemDefault()).format(p.createdAt())})); }
    /**
     * `IP_BAN` always uses the `ipban-screen` template whether or not it is permanent. Other types
     * choose between `ban-screen` and `tempban-screen` by permanence alone.
     */
    public String banMessage(Punishment p) { return render(p.type() == PunishmentType.IP_BAN ? "ipban-screen" : p.permanent() ? "ban-screen" : "tempban-screen", p); }
    public Component banComponent(Punishment p) { return component(banMessage(p)); }
    public String muteMessage(Punishment p) { return render(p.permanent() ? "mute-message" : "tempmute-message", p); }
    /**
     * Only the exception message goes to the log; the sender sees the generic
     * `error.database-error` text.
     */
    public void failure(CommandSender sender, Throwable error) { getLogger().warning("Command database failure: " + error.getMessage()); sender.sendMessage(message("error.database-error")); }
    public Component muteComponent(Punishment p) { return component(muteMessage(p)); }
    public String warnMessage(Punishment p) { return render("warn-message", p); }
    public Component warnComponent(Punishment p) { return component(warnMessage(p)); }
    /**
     * Built with `Map.of`, so player, actor and reason must all be non-null here.
     */
    public String unwarnMessage(String player, String actor, String reason) { return messages.get("unwarn-message", Map.of("{player}", player, "{executor}", actor, "{reason}", reason)); }
    public Component unwarnComponent(String player, String actor, String reason) { return component(unwarnMessage(player, actor, reason)); }
    /**
     * Fills the same tokens as `render`, except that `{date}` is omitted and `{remaining}` carries
     * the same value as `{duration}`.
     */
    public String muteBlockedMessage(Punishment p) { return messages.get("mute-chat-blocked", placeholders(new String[]{"{player}", p.targetName()}, new String[]{"{reason}", p.reason()}, new String[]{"{executor}", p.actor()}, new String[]{"{id}", String.valueOf(p.id())}, new String[]{"{ip}", p.ip() == null ? "Unknown" : p.ip()}, new String[]{"{duration}", DurationParser.format(p.permanent() ? null : Duration.between(Instant.now(), p.expiresAt()))}, new String[]{"{remaining}", DurationParser.format(p.permanent() ? null : Duration.between(Instant.now(), p.expiresAt()))})); }
    /**
     * Interprets section-sign colour and format codes from the message files.
     */
    public Component component(String legacy) { return LegacyComponentSerializer.legacySection().deserialize(legacy); }

    public void broadcast(Punishment p)
    {
        discordNotify(p);
        // The Discord post happens before this check, so turning off in-game broadcasts does not
        // silence Discord. The message key comes from the lowercased enum name; `IP_BAN`, for
        // example, reads `broadcast.ip_ban.public`.
        if (!messages.bool("broadcast.enabled", true)) return; String type = p.type().name().toLowerCase(Locale.ROOT);
        // `Map.of` requires every value to be non-null, including reason and actor.
        Map<String, String> values = Map.of("{player}", p.targetName(), "{reason}", p.reason(), "{executor}", p.actor(), "{id}", String.valueOf(p.id()), "{duration}", DurationParser.format(p.permanent() ? null : Duration.between(Instant.now(), p.expiresAt())));
        Component publicMessage = LegacyComponentSerializer.legacySection().deserialize(messages.get("broadcast." + type + ".public", values));
        Component hover = LegacyComponentSerializer.legacySection().deserialize(messages.get("broadcast." + type + ".hover", values));
        // Players see the public line, and hovering over it reveals the detailed text.
        BroadcastSender.sendToAll(getServer().getOnlinePlayers(), publicMessage.hoverEvent(HoverEvent.showText(hover)));
    }

    public void broadcastKick(String player, String actor, String reason)
    {
        discordNotifyKick(player, actor, reason);
        // A kick has no stored punishment, so `{id}` is fixed to "-".
        if (!messages.bool("broadcast.enabled", true)) return; Map<String, String> values = Map.of("{player}", player, "{reason}", reason, "{executor}", actor, "{id}", "-");
        Component publicMessage = component(messages.get("broadcast.kick.public", values));
        Component hover = component(messages.get("broadcast.kick.hover", values));
        BroadcastSender.sendToAll(getServer().getOnlinePlayers(), publicMessage.hoverEvent(HoverEvent.showText(hover)));
    }

    public void broadcastUnban(String player, String actor, String reason)
    {
        // The action name doubles as the top-level section name in `discord.yml`.
        discordNotifyRevoke("unban", player, actor, reason);
        if (!messages.bool("broadcast.enabled", true)) return;
        Map<String, String> values = Map.of("{player}", player, "{reason}", reason, "{executor}", actor);
        Component publicMessage = LegacyComponentSerializer.legacySection().deserialize(messages.get("broadcast.unban.public", values));
        Component hover = LegacyComponentSerializer.legacySection().deserialize(messages.get("broadcast.unban.hover", values));
        BroadcastSender.sendToAll(getServer().getOnlinePlayers(), publicMessage.hoverEvent(HoverEvent.showText(hover)));
    }

    public void broadcastUnmute(String player, String actor, String reason)
    {
        discordNotifyRevoke("unmute", player, actor, reason);
        if (!messages.bool("broadcast.enabled", true)) return;
        Map<String, String> values = Map.of("{player}", player, "{reason}", reason, "{executor}", actor);
        Component publicMessage = component(messages.get("broadcast.unmute.public", values));
        Component hover = component(messages.get("broadcast.unmute.hover", values));
        BroadcastSender.sendToAll(getServer().getOnlinePlayers(), publicMessage.hoverEvent(HoverEvent.showText(hover)));
    }

    public void broadcastUnwarn(String player, String actor, String reason)
    {
        discordNotifyRevoke("unwarn", player, actor, reason);
        if (!messages.bool("broadcast.enabled", true)) return;
        Map<String, String> values = Map.of("{player}", player, "{reason}", reason, "{executor}", actor);
        Component publicMessage = component(messages.get("broadcast.unwarn.public", values));
        Component hover = component(messages.get("broadcast.unwarn.hover", values));
        BroadcastSender.sendToAll(getServer().getOnlinePlayers(), publicMessage.hoverEvent(HoverEvent.showText(hover)));
    }

    /**
     * Order matters, because `loadDurationLabels` reads the freshly reloaded config. The webhook
     * is also rebuilt, so a changed URL takes effect without a restart.
     */
    public void reload() { reloadConfig(); messages.reload(); loadDiscord(); loadDurationLabels(); }
    private void loadDurationLabels()
    {
        ConfigurationSection s = getConfig().getConfigurationSection("duration-format");
        // With no section, the labels set by the previous load stay in place rather than reverting
        // to the defaults.
        if (s == null) return;
        DurationParser.setLabels(s.getString("seconds", "s"), s.getString("minutes", "m"), s.getString("hours", "h"), s.getString("days", "d"), s.getString("months", "mo"), s.getString("years", "y"));
    }
    private void loadDiscord()
    {
        File f = new File(getDataFolder(), "discord.yml");
        if (!f.exists()) saveResource("discord.yml", false);
        discordConfig = YamlConfiguration.loadConfiguration(f);
        // The jar's own copy is reread on every load to serve as the source of defaults for the
        // merge below.
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("discord.yml"), StandardCharsets.UTF_8));
        // fill in keys missing from the user's file with the bundled defaults; an action section
        // the user removed stays removed, so that action sends nothing
        for (String key : bundled.getKeys(true))
        {
            // Only the first path segment is checked. For `ban.title`, the section checked is
            // `ban`.
            String section = key.split("\\.")[0];
            // If `ban.title` is missing but `ban` exists, it is copied in. If the user deleted
            // `ban` entirely, nothing under it is copied, because the bundled `ban` is a section.
            // A missing top-level scalar such as `webhook-url` is copied, because it is not a
            // section.
            if (!discordConfig.isSet(key) && (discordConfig.isSet(section) || !bundled.isConfigurationSection(section))) discordConfig.set(key, bundled.get(key));
        }
        // An absent URL becomes the empty string rather than null.
        discord = new DiscordWebhook(discordConfig.getString("webhook-url", ""), getLogger());
    }
    private boolean discordEnabled() { return discordConfig != null && discordConfig.getBoolean("enabled", true); }
    /**
     * A per-action flag wins; otherwise `notify.all` decides, and if neither is set, the default
     * is true. With `notify.all` false and `notify.ban` true, bans still post.
     */
    private boolean discordEnabledType(String type) { return discordConfig != null && discordConfig.getBoolean("notify." + type, discordConfig.getBoolean("notify.all", true)); }

    private String discordField(String key, String def) { return discordConfig.getString("fields." + key, def); }

    /**
     * Accepts values with or without a leading '#'; "#FF0000" parses to 16711680. Unparseable
     * input falls back to the same colour as the `defaults.color` default.
     */
    private static int parseColor(String hex) { try { return Integer.parseInt(hex.replace("#", ""), 16); } catch (Exception e) { return 0x95A5A6; } }

    private boolean discordEnabled(String type) { return discordConfig != null && discordConfig.getBoolean("notify." + type, true); }

    public void discordNotify(Punishment p)
    {
        if (!discordEnabled()) return;
        String msgKey;
        // Bans and mutes split into permanent and temporary keys. Every other type uses its
        // lowercased enum name, so `WARN` reads the `warn` section and `IP_BAN` reads `ip_ban`.
        switch (p.type()) {
            case BAN: msgKey = p.permanent() ? "ban" : "tempban"; break;
            case MUTE: msgKey = p.permanent() ? "mute" : "tempmute"; break;
            default: msgKey = p.type().name().toLowerCase(Locale.ROOT);
        }
        // Requiring the section means an action the user removed from `discord.yml` posts nothing,
        // even when notifications are enabled.
        if (!discordConfig.isConfigurationSection(msgKey) || !discordEnabledType(msgKey)) return;

        // Each visual setting falls back first to the `defaults` section and then to a hard-coded
        // value.
        boolean embed = discordConfig.getBoolean(msgKey + ".embed", discordConfig.getBoolean("defaults.embed", true));
        String title = discordConfig.getString(msgKey + ".title", discordConfig.getString("defaults.title", ""));
        int color = parseColor(discordConfig.getString(msgKey + ".color", discordConfig.getString("defaults.color", "#95A5A6")));
        List<String> descTemplate = discordConfig.getStringList(msgKey + ".description");
        // An empty or absent per-action description falls back to `defaults.description` as a
        // whole; the two lists are not merged.
        if (descTemplate.isEmpty()) descTemplate = discordConfig.getStringList("defaults.description");

        // Unlike the in-game templates, Discord gets the literal "Permanent" and, for temporary
        // punishments, the time remaining rather than the original length.
        String dur = p.permanent() ? "Permanent" : DurationParser.format(Duration.between(Instant.now(), p.expiresAt()));
        List<String> desc = descTemplate.stream()
            .map(l -> l.replace("{player}", p.targetName())
                       .replace("{executor}", p.actor())
                       .replace("{reason}", p.reason())
                       .replace("{duration}", dur)
                       .replace("{id}", String.valueOf(p.id())))
            .toList();
        // The HTTP call runs on the pool, so the caller, which may be the server thread, does not
        // wait on the network. Every value the lambda captures is computed beforehand.
        databaseExecutor.execute(() -> discord.send(embed, title, color, desc));
    }

    public void discordNotifyRevoke(String action, String player, String actor, String reason)
    {
        // The action must be enabled and also have its own section; otherwise nothing is queued.
        if (!discordEnabled() || !discordEnabledType(action)) return;

        if (!discordConfig.isConfigurationSection(action)) return;
        boolean embed = discordConfig.getBoolean(action + ".embed", discordConfig.getBoolean("defaults.embed", true));
        String title = discordConfig.getString(action + ".title", discordConfig.getString("defaults.title", ""));
        int color = parseColor(discordConfig.getString(action + ".color", discordConfig.getString("defaults.color", "#95A5A6")));
        List<String> descTemplate = discordConfig.getStringList(action + ".description");
        if (descTemplate.isEmpty()) descTemplate = discordConfig.getStringList("defaults.description");
        // Only `{player}`, `{executor}` and `{reason}` are substituted here; any other tokens in
        // the template stay as written.
        List<String> desc = descTemplate.stream()
            .map(l -> l.replace("{player}", player)
                       .replace("{executor}", actor)
                       .replace("{reason}", reason))
            .toList();
        databaseExecutor.execute(() -> discord.send(embed, title, color, desc));
    }

    public void discordNotifyKick(String player, String actor, String reason)
    {
        if (!discordEnabled()) return;
        // Kicks follow the same rules as other actions, using the fixed `kick` section name.
        if (!discordConfig.isConfigurationSection("kick") || !discordEnabledType("kick")) return;
        boolean embed = discordConfig.getBoolean("kick.embed", discordConfig.getBoolean("defaults.embed", true));
        String title = discordConfig.getString("kick.title", discordConfig.getString("defaults.title", ""));
        int color = parseColor(discordConfig.getString("kick.color", discordConfig.getString("defaults.color", "#95A5A6")));
        List<String> descTemplate = discordConfig.getStringList("kick.description");
        if (descTemplate.isEmpty()) descTemplate = discordConfig.getStringList("defaults.description");
        List<String> desc = descTemplate.stream()
            .map(l -> l.replace("{player}", player)
                       .replace("{executor}", actor)
                       .replace("{reason}", reason))
            .toList();
        // Posted on the shared pool like every other notification, so it is queued behind any
        // pending database work.
        databaseExecutor.execute(() -> discord.send(embed, title, color, desc));
    }
}
