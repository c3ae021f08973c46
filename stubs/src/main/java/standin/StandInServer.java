// Stand-in server (not a real Minecraft server): hosts plugins on the stand-in Bukkit API and reads
// console lines; see README.md for the lines it takes.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Every plugin.yml its class loader finds is a plugin: its data folder is made under the plugins
 * folder, its main class created and enabled. The thread that creates the server is its main
 * thread; tasks run there at 20 ticks a second. line() takes one console line and runs it, with
 * the tasks it scheduled.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    private static final Set<String> PLAYER_LINES = Set.of("quit", "perm", "as", "chat", "world", "click", "drag", "menu", "tab", "guild");
    private final File pluginsFolder;
    private final PrintStream out;
    private final ClassLoader loader;
    private final Thread mainThread = Thread.currentThread();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Boolean> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<UUID, ServerPlayer> handles = new HashMap<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(File pluginsFolder, PrintStream out, ClassLoader loader) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.loader = loader;
    }

    /**
     * java -jar server.jar plugin.jar [more.jar ...]; plugins/ is made in the current folder.
     */
    public static void main(String[] args) throws IOException {
        URL[] urls = new URL[args.length];
        for (int i = 0; i < args.length; i++) urls[i] = new File(args[i]).toURI().toURL();
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("plugins"), out, new URLClassLoader(urls, StandInServer.class.getClassLoader()));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            out.println("> " + line);
            if (!server.line(line)) return;
        }
        server.stop();
    }

    public void start() throws IOException {
        Bukkit.setServer(this);
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            try (InputStream input = url.openStream()) {
                enable(new Yaml().load(input));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                log("Could not load plugin from " + url + ": " + error);
            }
        }
        drain();
        log("Done: " + plugins.size() + " plugin(s) enabled.");
    }

    @SuppressWarnings("unchecked")
    private void enable(Map<String, Object> description) throws ReflectiveOperationException {
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> own.put(command, new PluginCommand(command)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, settings) ->
                permissionDefaults.put(node, "true".equals(String.valueOf(settings.get("default")))));
        commands.putAll(own);
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        File dataFolder = new File(pluginsFolder, name);
        dataFolder.mkdirs();
        plugin.init(this, name, dataFolder, logger, own);
        log("Enabling " + name + " v" + description.get("version"));
        plugins.add(plugin);
        // onLoad() is never called before onEnable(), unlike Bukkit, and plugins are enabled in
        // resource order with no depend or softdepend ordering.
        plugin.onEnable();
    }

    /** Disables the plugins, last enabled first, and drops their tasks. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            log("Disabling " + plugins.get(i).getName());
            try {
                plugins.get(i).onDisable();
            } catch (RuntimeException error) {
                log("Error disabling " + plugins.get(i).getName() + ": " + error);
            }
        }
        plugins.clear();
        synchronized (this) {
            tasks.clear();
        }
    }

    /**
     * Runs one console line and the tasks it scheduled; false after "stop".
     */
    public boolean line(String line) {
        String[] words = line.stripLeading().split("\\s+", 2);
        // Completion keeps a trailing space: it asks for the next word.
        String unstripped = words.length > 1 ? words[1] : "";
        String rest = unstripped.strip();
        try {
            if (PLAYER_LINES.contains(words[0])) {
                String[] parts = rest.split(" ", 2);
                StandInPlayer player = players.get(parts[0].toLowerCase(Locale.ROOT));
                if (player == null) {
                    log("Unknown player: " + parts[0]);
                    return true;
                }
                playerLine(words[0], player, parts.length > 1 ? parts[1] : "");
            } else {
                switch (words[0]) {
                    case "" -> { }
                    case "stop" -> {
                        stop();
                        return false;
                    }
                    case "join" -> join(rest.split("\\s+"));
                    case "op" -> operators.add(rest.toLowerCase(Locale.ROOT));
                    case "wait" -> {
                        for (long i = 0; i < Long.parseLong(rest) * 20; i++) {
                            Thread.sleep(50L);
                            tick();
                        }
                    }
                    case "complete" -> {
                        String[] parts = unstripped.split(" ", 2);
                        CommandSender sender = parts[0].equals("console") ? console : players.get(parts[0].toLowerCase(Locale.ROOT));
                        complete(sender, parts.length > 1 ? parts[1] : "");
                    }
                    default -> dispatch(console, line.trim());
                }
            }
            drain();
        } catch (Exception error) {
            log("Could not run '" + line + "': " + error);
        }
        return true;
    }

    private void join(String[] words) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[0]).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, words[0], id, words.length > 1 ? words[1] : "en_us",
                handles.computeIfAbsent(id, key -> new ServerPlayer()));
        players.put(words[0].toLowerCase(Locale.ROOT), player);
        log(words[0] + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void playerLine(String verb, StandInPlayer player, String argument) throws Exception {
        if (player.view == null && Set.of("click", "drag", "menu").contains(verb)) {
            log(player.getName() + " has no inventory open");
            return;
        }
        switch (verb) {
            case "quit" -> {
                player.online = false;
                player.view = null;
                log(player.getName() + " left the game");
                callEvent(new PlayerQuitEvent(player));
            }
            case "perm" -> player.granted.add(argument);
            case "as" -> dispatch(player, argument);
            case "chat" -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, argument);
                Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread");
                thread.start();
                thread.join();
                if (!event.isCancelled()) print("[chat] " + String.format(event.getFormat(), player.getName(), event.getMessage()));
            }
            case "world" -> callEvent(new PlayerChangedWorldEvent(player));
            case "click", "drag" -> {
                InventoryInteractEvent event = verb.equals("drag") ? new InventoryDragEvent(player.view, player)
                        : new InventoryClickEvent(player.view, player, Integer.parseInt(argument.trim()));
                callEvent(event);
                log(verb + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            case "menu" -> printMenu(player);
            case "tab" -> print("[tab] " + player.getPlayerListName());
            default -> guild(player, argument);
        }
    }

    private void printMenu(StandInPlayer player) {
        MenuInventory inventory = (MenuInventory) player.view.getTopInventory();
        print("[menu] " + inventory.title + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            List<String> parts = new ArrayList<>(List.of(slot + ": " + item.getType() + " " + meta.getDisplayName()));
            parts.addAll(meta.getLore());
            print("[menu] " + String.join(" | ", parts));
        }
    }

    /**
     * Reaches the guild mod stand-in through the plugin class loader, where its jar is when named.
     */
    private void guild(StandInPlayer player, String argument) throws ReflectiveOperationException {
        ServerPlayer handle = player.getHandle();
        Class<?> attachments;
        try {
            attachments = Class.forName("com.tensura_guild.registry.GuildAttachments", true, loader);
        } catch (ClassNotFoundException error) {
            log("The Tensura Guild stand-in is not loaded");
            return;
        }
        if (argument.startsWith("grant ")) {
            Class.forName("com.tensura_guild.data.GuildMemberService", true, loader)
                    .getMethod("grantTitle", ServerPlayer.class, String.class).invoke(null, handle, argument.substring(6).trim());
        }
        Object titles = handle.getData((AttachmentType<?>) ((Supplier<?>) attachments.getField("GUILD_TITLES").get(null)).get());
        Object member = handle.getData((AttachmentType<?>) ((Supplier<?>) attachments.getField("GUILD_MEMBER").get(null)).get());
        print("[guild] " + player.getName() + " titles=" + titles.getClass().getMethod("titles").invoke(titles)
                + " selected=" + ((Optional<?>) member.getClass().getMethod("title").invoke(member)).map(String::valueOf).orElse("none"));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] tokens = commandLine.split(" ", -1);
        PluginCommand command = commands.get(tokens[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            log("Unknown command: " + tokens[0]);
            return;
        }
        // The executor's boolean result is ignored, so returning false prints nothing; Bukkit
        // sends the command's usage message in that case. Aliases from plugin.yml are never
        // registered, so only the command's own name dispatches.
        command.getExecutor().onCommand(sender, command, tokens[0], Arrays.copyOfRange(tokens, 1, tokens.length));
    }

    private void complete(CommandSender sender, String commandLine) {
        String[] tokens = commandLine.split(" ", -1);
        PluginCommand command = commands.get(tokens[0].toLowerCase(Locale.ROOT));
        if (sender == null || command == null || command.getTabCompleter() == null) {
            log("Nothing to complete: " + commandLine);
            return;
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, tokens[0], Arrays.copyOfRange(tokens, 1, tokens.length));
        print("[complete] " + String.join(", ", result));
    }

    /** Calls the matching handlers, LOWEST first; a handler that throws is logged. */
    public void callEvent(Object event) {
        for (EventListener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
            if (listener.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                listener.method().invoke(listener.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException error) {
                Throwable cause = error.getCause() == null ? error : error.getCause();
                log("Could not pass " + event.getClass().getSimpleName() + " to " + listener.listener().getClass().getName() + ": " + cause);
            }
        }
    }

    void print(String text) {
        out.println(text);
    }

    private void log(String text) {
        print("[server] " + text);
    }

    boolean hasPermission(StandInPlayer player, String node) {
        // Only a plugin.yml default of "true" grants a node to everyone. Operators get every node
        // here, even one whose default is "false", which Bukkit denies to operators too.
        return player.granted.contains(node) || permissionDefaults.getOrDefault(node, false)
                || operators.contains(player.getName().toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, so a private or package-private @EventHandler
        // method is never registered; Bukkit also scans the listener class's declared methods, so
        // such handlers do receive events there.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // Any one-parameter annotated method is accepted without checking that its parameter
            // is an event type, where Bukkit rejects it; callEvent still skips it unless the event
            // is an instance of that type.
            if (handler != null && method.getParameterCount() == 1) {
                listeners.add(new EventListener(listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
        listeners.sort(Comparator.comparing(EventListener::priority));
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority argument is ignored and registrations are kept in the order they were
        // added, so load() returns the first one registered; Bukkit sorts registrations by
        // priority and load() returns the highest-priority provider.
        services.add(new RegisteredServiceProvider<>(service, provider));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.removeIf(registration -> registration.getService() == service && registration.getProvider() == provider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : services) {
            if (registration.getService() == service) result.add((RegisteredServiceProvider<T>) registration);
        }
        return result;
    }

    @Override
    public <T> T load(Class<T> service) {
        return getRegistrations(service).stream().findFirst().map(RegisteredServiceProvider::getProvider).orElse(null);
    }

    @Override
    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored, so tasks are not tied to their plugin: nothing is
        // cancelled when a single plugin is disabled, and a plugin that is not enabled can still
        // schedule, which Bukkit refuses with an exception.
        return schedule(task, 1L, 0L);
    }

    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, Math.max(1L, delay), Math.max(1L, period));
    }

    private Task schedule(Runnable task, long delay, long period) {
        Task scheduled = new Task(task, period);
        scheduled.next = tick + delay;
        tasks.add(scheduled);
        return scheduled;
    }

    private void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(task -> task.next <= tick).toList();
            for (Task task : due) {
                if (task.period > 0L) task.next += task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            try {
                task.run.run();
            } catch (RuntimeException error) {
                log("Task failed: " + error);
            }
        }
    }

    /** Ticks until no one-off task is waiting (at most 1000 ticks). */
    private void drain() {
        for (int i = 0; i < 1000 && hasOneOffTasks(); i++) tick();
    }

    private synchronized boolean hasOneOffTasks() {
        return tasks.stream().anyMatch(task -> task.period == 0L);
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.isOnline() && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // Any size is accepted, including sizes that are not a multiple of 9, for which Bukkit
        // throws an IllegalArgumentException.
        return new MenuInventory(holder, new ItemStack[size], title);
    }

    private record EventListener(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable run;
        private final long period;
        private long next;

        private Task(Runnable run, long period) {
            this.run = run;
            this.period = period;
        }
    }

    private record MenuInventory(InventoryHolder getHolder, ItemStack[] items, String title) implements Inventory {
        @Override
        public int getSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int slot) {
            return items[slot];
        }

        @Override
        public void setItem(int slot, ItemStack item) {
            items[slot] = item;
        }
    }
}
