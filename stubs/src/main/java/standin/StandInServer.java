/*
 * Stand-in for a Minecraft (Bukkit/Paper) server, which can't be had here; this is no game server.
 * It loads one plugin jar, plays the players and the console from lines of text, one step a line,
 * and prints what they would see: messages as "[NAME] text", every inventory opened, kicks,
 * refused logins and the plugin's log. Its main reads the lines from standard input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Registered(EventPriority priority, Listener listener, Method method) {
    }

    private record Task(long tick, long seq, Runnable run) {
    }

    private final File root;
    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong(Task::tick).thenComparingLong(Task::seq));
    private final ArrayDeque<Runnable> asyncQueue = new ArrayDeque<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Stand-in async worker");
        t.setDaemon(true);
        return t;
    });
    private int asyncRunning;
    private long tick, seq;
    private JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[CONSOLE] " + strip(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** A server whose working folder is root (plugins/NAME/ is made there) and which prints to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        banLists.put(BanList.Type.NAME, new BanList());
        banLists.put(BanList.Type.IP, new BanList());
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar standin-server.jar PLUGIN.jar   (then type lines; see README.md)");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.run(line);
        server.run("stop");
        System.exit(0);
    }

    // ==================== The plugin ====================

    /** Loads the plugin jar (or classes folder) through its plugin.yml and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> desc;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        ((Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of())).forEach((cmd, spec) ->
                commands.put(cmd.toLowerCase(), new PluginCommand(cmd, spec == null ? null : (String) spec.get("usage"))));
        ((Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of())).forEach((node, spec) ->
                permissionDefaults.put(node, String.valueOf(spec == null ? "op" : spec.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader).getDeclaredConstructor().newInstance();
        File data = new File(root, "plugins/" + name);
        data.mkdirs();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
                if (r.getLevel().intValue() >= Level.SEVERE.intValue()) errors.add(r.getMessage() + (r.getThrown() != null ? ": " + r.getThrown() : ""));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        plugin.init(this, data, logger, commands);
        print("Enabling " + name + " from " + jar);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            error("Error while enabling " + name, t);
        }
        flush();
        return plugin;
    }

    String permissionDefault(String node) { return permissionDefaults.get(node); }

    /** SEVERE log lines and exceptions seen so far. */
    public List<String> errors() { return errors; }

    void error(String what, Throwable t) {
        print(what + ": " + t);
        t.printStackTrace(out);
        errors.add(what + ": " + t);
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    static String strip(String text) { return text == null ? "" : text.replaceAll("\u00A7.", ""); }

    static String format(Location l) {
        return String.format("%.1f %.1f %.1f (%s)", l.getX(), l.getY(), l.getZ(), l.getWorld() == null ? "?" : l.getWorld().getName());
    }

    // ==================== Server ====================

    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).collect(Collectors.toList());
    }

    @Override
    public synchronized StandInPlayer getPlayer(String name) {
        StandInPlayer p = players.get(name.toLowerCase());
        return p != null && p.online ? p : null;
    }

    /** Names are matched whole here, so this is getPlayer(String) as well. */
    @Override
    public StandInPlayer getPlayerExact(String name) { return getPlayer(name); }

    @Override
    public synchronized Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The player remembered under that name, or a new offline player who has never played. */
    @Override
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = players.get(name.toLowerCase());
        return p != null ? p : new StandInPlayer(this, name);
    }

    /**
     * The owner is dropped here, whereas Bukkit keeps it as the inventory's holder.
     */
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(size, title); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public BanList getBanList(BanList.Type type) { return banLists.get(type); }

    /** The player remembered under that name, made if none is. */
    public synchronized StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name));
    }

    // ==================== Events ====================

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods finds only public methods, so a non-public handler is never registered here;
        // Bukkit also registers a listener's non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Registered(h.priority(), listener, m));
            }
        }
        handlers.sort(Comparator.comparing(Registered::priority));
    }

    /** Runs every handler whose parameter takes the event, lowest priority first. */
    public <T extends Event> T callEvent(T event) {
        for (Registered r : handlers) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                error("Could not pass " + event.getClass().getSimpleName() + " to " + r.method().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit's callEvent returns nothing; handing the event back lets the steps read its
        // cancelled flag and fields in one expression.
        return event;
    }

    private static boolean cancelled(Event e) { return e instanceof Cancellable c && c.isCancelled(); }

    // ==================== Scheduler ====================

    @Override public void runTask(Plugin owner, Runnable task) { runTaskLater(owner, task, 1); }

    @Override
    public synchronized void runTaskLater(Plugin owner, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(1, delay), seq++, task));
    }

    @Override
    public synchronized void runTaskAsynchronously(Plugin owner, Runnable task) {
        // Bukkit starts an asynchronous task at once in a thread pool; here it waits for the next
        // flush and then runs alone on the single worker thread.
        asyncQueue.add(task);
    }

    /**
     * Ends a step: runs the asynchronous tasks off the main thread, one after another, and the main
     * thread's tasks tick by tick once none is running, until no task of either kind is left.
     */
    public void flush() {
        while (true) {
            Task next;
            synchronized (this) {
                while (!asyncQueue.isEmpty()) {
                    Runnable r = asyncQueue.poll();
                    asyncRunning++;
                    async.execute(() -> {
                        try {
                            r.run();
                        } catch (Throwable t) {
                            error("Error in an asynchronous task", t);
                        } finally {
                            synchronized (StandInServer.this) {
                                asyncRunning--;
                                StandInServer.this.notifyAll();
                            }
                        }
                    });
                }
                if (asyncRunning > 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                // Ticks are not timed: the counter jumps to the earliest queued task, so a task
                // delayed 100 ticks runs as soon as everything before it is done, not five seconds
                // later as on a server running 20 ticks a second.
                next = tasks.poll();
                if (next == null) return;
                tick = Math.max(tick, next.tick());
            }
            try {
                next.run().run();
            } catch (Throwable t) {
                error("Error in a task", t);
            }
        }
    }

    // ==================== Steps ====================

    /** Carries out one line, as the console's main reads it, and every task it queues. */
    public void run(String line) {
        print("> " + line);
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
                case "quit" -> disconnect(online(w[1]));
                case "op" -> player(w[1]).op = true;
                case "perm" -> player(w[1]).permissions.put(w[2], w.length < 4 || Boolean.parseBoolean(w[3]));
                case "console" -> command(console, rest(line, 1).substring(1));
                case "give" -> give(player(w[1]), Material.valueOf(w[2].toUpperCase()), w[3]);
                case "look" -> look(player(w[1]));
                case "bans" -> banLists.forEach((type, list) -> print(type + " bans: " + list.getBanEntries().stream()
                        .map(b -> b.target() + " (" + strip(b.reason()) + (b.expires() != null ? ", until " + b.expires() : "") + ", by " + b.source() + ")")
                        .collect(Collectors.joining(", "))));
                case "stop" -> stop();
                default -> act(online(w[0]), w, line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("Cannot do \"" + line.trim() + "\": " + e.getMessage());
        }
        flush();
    }

    private static String rest(String line, int words) {
        String[] parts = line.trim().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = getPlayer(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void act(StandInPlayer p, String[] w, String line) {
        if (w[1].startsWith("/")) {
            // The stub event has no setMessage, so the command always runs as typed; in Bukkit a
            // listener may change it first.
            if (!cancelled(callEvent(new PlayerCommandPreprocessEvent(p, rest(line, 1))))) command(p, rest(line, 1).substring(1));
            return;
        }
        switch (w[1]) {
            case "tab" -> tab(p, line.replaceFirst("^\\s*\\S+\\s+tab\\s+/", ""));
            case "chat" -> {
                String text = rest(line, 2);
                // Bukkit fires this event off the main thread and builds the chat line from the
                // event's format and recipients; here it fires on the step's thread and the text
                // goes unchanged to every online player.
                if (!cancelled(callEvent(new AsyncPlayerChatEvent(p, text)))) getOnlinePlayers().forEach(q -> q.sendMessage("<" + p.getName() + "> " + text));
            }
            case "move" -> {
                Location from = p.location;
                PlayerMoveEvent e = callEvent(new PlayerMoveEvent(p, from, new Location(world, Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), from.getYaw(), from.getPitch())));
                if (!e.isCancelled() && e.getTo() != null) p.location = e.getTo();
                print(p.getName() + " is at " + format(p.location));
            }
            case "break" -> print(p.getName() + (cancelled(callEvent(new BlockBreakEvent(p))) ? " could not break the block" : " broke a block"));
            case "place" -> print(p.getName() + (cancelled(callEvent(new BlockPlaceEvent(p))) ? " could not place the block" : " placed a block"));
            case "hit" -> {
                StandInPlayer target = online(w[2]);
                double damage = w.length > 3 ? Double.parseDouble(w[3]) : 1;
                damage(target, callEvent(new EntityDamageByEntityEvent(p, target, damage)), p);
            }
            case "hurt" -> damage(p, callEvent(new EntityDamageEvent(p, w.length > 2 ? Double.parseDouble(w[2]) : 1)), null);
            case "die" -> {
                p.lastDamager = w.length > 2 ? player(w[2]) : null;
                p.setHealth(0);
            }
            case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "drag" -> drag(p, Arrays.stream(w, 2, w.length).map(Integer::valueOf).collect(Collectors.toCollection(LinkedHashSet::new)));
            case "close" -> p.closeInventory();
            default -> throw new IllegalArgumentException("unknown step " + w[1]);
        }
    }

    private void join(String name, String ip) throws IllegalArgumentException {
        StandInPlayer p = player(name);
        if (p.online) throw new IllegalArgumentException(name + " is online already");
        try {
            // The port is fixed at 25565 rather than the client's own port.
            p.address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException("bad IP " + ip);
        }
        if (p.location == null) p.location = new Location(world, 0.5, 64, 0.5);
        PlayerLoginEvent login = new PlayerLoginEvent(p, p.address.getAddress());
        BanList.BanEntry ban = banLists.get(BanList.Type.NAME).getBanEntry(p.getName());
        if (ban == null) ban = banLists.get(BanList.Type.IP).getBanEntry(ip);
        if (ban != null) login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server. Reason: " + ban.reason());
        callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(p.getName() + " was refused: " + strip(login.getKickMessage()));
            return;
        }
        synchronized (this) {
            p.online = true;
            p.played = true;
        }
        p.hidden.clear();
        print(p.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(p));
    }

    /** A player leaving: his open inventory closes, then the quit event fires and he is offline. */
    void disconnect(StandInPlayer p) {
        p.closeInventory();
        callEvent(new PlayerQuitEvent(p));
        synchronized (this) {
            p.online = false;
        }
        print(p.getName() + " left the game");
    }

    private void command(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length)) && cmd.getUsage() != null) {
                for (String u : cmd.getUsage().split("\n")) sender.sendMessage(u.replace("<command>", parts[0]));
            }
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            error("Error in command /" + line, t);
        }
    }

    private void tab(StandInPlayer p, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        TabCompleter completer = cmd == null ? null : cmd.getTabCompleter();
        // With no completer this gives an empty list, while Bukkit's default completion offers
        // online player names.
        List<String> options = completer == null ? List.of()
                : completer.onTabComplete(p, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print(p.getName() + " may complete: " + String.join(", ", options));
    }

    private void damage(StandInPlayer target, EntityDamageEvent e, StandInPlayer by) {
        if (e.isCancelled()) {
            print("The damage to " + target.getName() + " was cancelled");
            return;
        }
        if (by != null) target.lastDamager = by;
        print(target.getName() + " takes " + e.getDamage() + " damage");
        target.setHealth(target.health - e.getDamage());
    }

    /** Raw slots below the top inventory's size are its own; the next 36 are the player's storage slots. */
    private void click(StandInPlayer p, int slot, String type) {
        if (p.view == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        // Right and shift clicks on the top inventory swap with the cursor just as a left click
        // does; the game would split a stack or move the item into the player's inventory.
        ClickType click = switch (type) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        Inventory top = p.view.getTopInventory();
        if (slot < 0 || slot >= top.getSize() + 36) throw new IllegalArgumentException("no slot " + slot);
        InventoryClickEvent e = callEvent(new InventoryClickEvent(p.view, p, slot, click));
        if (e.isCancelled()) {
            print("The click was cancelled");
            return;
        }
        boolean upper = slot < top.getSize();
        Inventory inv = upper ? top : p.inventory;
        // Raw slot top size + 0 maps to storage slot 0, the hotbar, here; Bukkit's raw numbering
        // puts the main inventory slots 9-35 first and the hotbar last, so with a 27-slot top raw
        // 27 is slot 0 here but slot 9 in Bukkit.
        int index = upper ? slot : slot - top.getSize();
        if (!upper && e.isShiftClick()) {
            for (int i = 0; i < top.getSize() && inv.getItem(index) != null; i++) {
                if (top.getItem(i) == null) {
                    top.setItem(i, inv.getItem(index));
                    inv.setItem(index, null);
                }
            }
            return;
        }
        ItemStack was = inv.getItem(index);
        inv.setItem(index, p.cursor);
        p.cursor = was;
    }

    private void drag(StandInPlayer p, Set<Integer> slots) {
        if (p.view == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        if (callEvent(new InventoryDragEvent(p.view, p, slots)).isCancelled()) {
            print("The drag was cancelled");
            return;
        }
        Inventory top = p.view.getTopInventory();
        for (int slot : slots) {
            if (slot < top.getSize()) top.setItem(slot, p.cursor);
            else p.inventory.setItem(slot - top.getSize(), p.cursor);
        }
        p.cursor = null;
    }

    private void give(StandInPlayer p, Material material, String where) {
        ItemStack item = new ItemStack(material);
        switch (where) {
            case "helmet" -> p.inventory.setHelmet(item);
            case "chestplate" -> p.inventory.setChestplate(item);
            case "leggings" -> p.inventory.setLeggings(item);
            case "boots" -> p.inventory.setBoots(item);
            case "offhand" -> p.inventory.setItemInOffHand(item);
            default -> {
                if (where.startsWith("ender:")) p.enderChest.setItem(Integer.parseInt(where.substring(6)), item);
                else p.inventory.setItem(Integer.parseInt(where), item);
            }
        }
    }

    private void look(StandInPlayer p) {
        String n = p.getName();
        print(n + ": " + (p.online ? "online" : "offline") + ", at " + (p.location == null ? "none" : format(p.location))
                + ", " + p.mode + ", health " + p.health + ", food " + p.food + ", level " + p.level
                + ", allow-flight " + p.allowFlight + ", flying " + p.flying);
        print(n + " can't see: " + players.values().stream().filter(q -> !p.canSee(q)).map(StandInPlayer::getName).collect(Collectors.joining(", ")));
        print(n + " cursor: " + (p.cursor == null ? "none" : describe(p.cursor)));
        print(n + " inventory: " + slots(p.inventory, 0, 36));
        print(n + " armor (boots, leggings, chestplate, helmet): " + slots(p.inventory, 36, 40));
        print(n + " offhand: " + slots(p.inventory, 40, 41));
        print(n + " ender chest: " + slots(p.enderChest, 0, p.enderChest.getSize()));
    }

    private static String slots(Inventory inv, int from, int to) {
        List<String> filled = new ArrayList<>();
        for (int i = from; i < to; i++) if (inv.getItem(i) != null) filled.add(i + " " + describe(inv.getItem(i)));
        return filled.isEmpty() ? "empty" : String.join(", ", filled);
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta == null || meta.getDisplayName() == null ? "" : strip(meta.getDisplayName()).trim();
        String lore = meta == null || meta.getLore() == null ? "" : meta.getLore().stream().map(StandInServer::strip).collect(Collectors.joining(" | "));
        return item.getType() + (name.isEmpty() ? "" : " \"" + name + "\"") + (lore.isEmpty() ? "" : " [" + lore + "]");
    }

    /** Prints an inventory's title and its filled slots, leaving out filler glass with a blank name. */
    void printInventory(String who, Inventory inv) {
        StringBuilder b = new StringBuilder(who + " \"" + strip(inv.getTitle()) + "\" (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            String d = describe(item);
            if (!d.endsWith("_STAINED_GLASS_PANE")) b.append("\n  ").append(i).append(' ').append(d);
        }
        print(b.toString());
    }

    /** Disables the plugin, drops the tasks it has not started (as a server does), and takes every player offline. */
    public void stop() {
        if (plugin != null) {
            print("Disabling the plugin");
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                error("Error while disabling", t);
            }
            plugin = null;
        }
        synchronized (this) {
            tasks.clear();
            asyncQueue.clear();
            players.values().forEach(p -> p.online = false);
        }
        async.shutdown();
    }
}
