// Stand-in for the Paper server (not served by any registry here): only what LightBans calls.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server and its console. It loads one plugin from a jar (or a classes folder), with
 * plugins/name under the given root as its data folder, and runs console lines: player actions,
 * console commands, waits and stop. All it shows, it prints one line each.
 */
public final class Console implements Server {
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final JavaPlugin plugin;

    public Console(File root, File pluginJar, Consumer<String> out) throws Exception {
        this.out = out;
        Logger logger = Logger.getLogger("");
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String name = record.getLoggerName() == null ? "" : record.getLoggerName().substring(record.getLoggerName().lastIndexOf('.') + 1);
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                print("[" + name + "] " + level + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Bukkit.setServer(this);
        URLClassLoader jar = new URLClassLoader(new java.net.URL[]{pluginJar.toURI().toURL()}, Console.class.getClassLoader());
        YamlConfiguration description;
        try (InputStream in = jar.findResource("plugin.yml").openStream()) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) for (String name : declared.getKeys(false)) {
            commands.put(name, new PluginCommand(name, declared.getString(name + ".usage", null), declared.getString(name + ".permission", null)));
        }
        String name = description.getString("name", null);
        plugin = (JavaPlugin) Class.forName(description.getString("main", null), true, jar).getDeclaredConstructor().newInstance();
        plugin.init(this, jar, name, description.getString("version", ""), new File(root, "plugins/" + name), commands);
        scheduler.callOnMain(() -> { pluginManager.enablePlugin(plugin); return null; });
    }

    /** java -jar paper-standin-1.0-console.jar plugin.jar: reads console lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin-1.0-console.jar <plugin jar>");
            System.exit(2);
        }
        Console console = new Console(new File("."), new File(args[0]), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do line = in.readLine(); while (console.line(line == null ? "stop" : line));
    }

    public JavaPlugin plugin() { return plugin; }

    public PluginCommand command(String name) { return commands.get(name); }

    /** Runs one console line; false once it was stop. */
    public boolean line(String line) {
        String[] words = line.strip().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "quit" -> onMain(() -> leave(online(words[1])));
                case "op" -> { synchronized (ops) { ops.add(words[1].toLowerCase(Locale.ROOT)); } }
                case "chat" -> chat(online(words[1]), words[2]);
                case "as" -> onMain(() -> dispatch(online(words[1]), words[2]));
                case "tab" -> onMain(() -> tab(words[1].equals("console") ? consoleSender : online(words[1]), line.stripLeading().split("\\s+", 3)[2]));
                case "click" -> onMain(() -> click(online(words[1]), Integer.parseInt(words[2]), false));
                case "drag" -> onMain(() -> click(online(words[1]), Integer.parseInt(words[2]), true));
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "stop" -> {
                    onMain(() -> pluginManager.disablePlugin(plugin));
                    scheduler.shutdown();
                    return false;
                }
                default -> onMain(() -> dispatch(consoleSender, line.strip()));
            }
        } catch (Exception e) {
            print("[console] Could not run '" + line.strip() + "': " + e.getMessage());
        }
        return true;
    }

    private void onMain(Runnable work) throws Exception {
        scheduler.callOnMain(() -> { work.run(); return null; });
    }

    /** The pre-login event off the main thread; if allowed, the player is made and the join event fires on the main thread. */
    private void join(String name, String ip) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, id);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[refused " + name + "] " + plain(login.kickMessage()));
            return;
        }
        onMain(() -> {
            OnlinePlayer player = new OnlinePlayer(this, name, id, new InetSocketAddress(address, 25565));
            synchronized (players) { players.put(name.toLowerCase(Locale.ROOT), player); }
            pluginManager.callEvent(new PlayerJoinEvent(player));
        });
    }

    /** The chat event off the main thread; what no handler cancelled is shown. */
    private void chat(OnlinePlayer player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        // The typed text is printed in a fixed form, ignoring the event's renderer and any message
        // a handler set, unlike Paper, which shows each viewer what the renderer builds.
        if (!event.isCancelled()) print("[chat] <" + player.getName() + "> " + text);
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Command '" + line + "' threw", e);
            sender.sendMessage("§cAn internal error occurred running that command.");
        }
    }

    /** Prints the completions of the line's last word, which is empty when the line ends in a space. */
    private void tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null || words.length < 2 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + String.join(", ", completions));
    }

    /** A click (or drag) on a slot of the open menu; unless a handler cancels it, the item is taken out. */
    private void click(OnlinePlayer player, int slot, boolean drag) {
        Inventory menu = player.menu();
        if (menu == null) throw new IllegalStateException(player.getName() + " has no menu open");
        Event event = drag ? new InventoryDragEvent(menu) : new InventoryClickEvent(player, menu, slot);
        pluginManager.callEvent(event);
        // An uncancelled click or drag just empties the slot here, whereas Paper moves items the
        // way the click or drag type says, such as onto the cursor.
        if (!((Cancellable) event).isCancelled() && player.menu() == menu) menu.setItem(slot, null);
    }

    private OnlinePlayer online(String name) {
        OnlinePlayer player = (OnlinePlayer) getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /**
     * Only drops the player and his open menu, with no quit event, unlike Paper, which fires
     * PlayerQuitEvent whenever a player leaves, kicks included.
     */
    void leave(OnlinePlayer player) {
        synchronized (players) { players.remove(player.getName().toLowerCase(Locale.ROOT)); }
        player.closeMenu();
    }

    boolean isOp(String name) {
        synchronized (ops) { return ops.contains(name.toLowerCase(Locale.ROOT)); }
    }

    void print(String line) {
        synchronized (out) { out.accept(line); }
    }

    /** The text without § formatting codes, its lines joined by ' / '. */
    static String plain(String legacy) {
        return legacy.replaceAll("(?i)§[0-9a-fk-orx]", "").replace("\n", " / ");
    }

    /** The component as plain text, with its hover text after it. */
    static String plain(Component component) {
        String text = plain(LegacyComponentSerializer.legacySection().serialize(component));
        HoverEvent<?> hover = component.hoverEvent();
        return hover != null && hover.value() instanceof Component shown ? text + " (hover: " + plain(shown) + ")" : text;
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) { return List.copyOf(players.values()); }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) { return players.get(name.toLowerCase(Locale.ROOT)); }
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        // An offline player here carries only its UUID, unlike Paper's, which can also give its
        // name and whether it has played before.
        return online != null ? online : () -> id;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    /** The console as a command sender: every permission, its messages printed as [console]. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { print("[console] " + plain(message)); }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
    }
}
