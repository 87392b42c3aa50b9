// Bukkit server stand-in: loads the plugin from plugin.yml and runs a console step a line of standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.function.Supplier;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final Map<String, Supplier<Event>> ACTIONS = Map.of("interact", PlayerInteractEvent::new,
        "drop", PlayerDropItemEvent::new, "pickup", EntityPickupItemEvent::new, "damage", EntityDamageEvent::new,
        "click", InventoryClickEvent::new);
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Location> left = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server();
        server.load(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.step(line);
            } catch (RuntimeException e) {
                System.out.println("Bad step: " + e);
            }
        }
        server.plugin.onDisable();
    }

    public JavaPlugin load(File pluginsFolder) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, pluginsFolder, description);
        plugin.onEnable();
        return plugin;
    }

    public void step(String line) {
        System.out.println("> " + line);
        String[] words = line.trim().split(" +");
        Player player = players.get(words[Math.min(1, words.length - 1)]);
        if (words[0].equals("join")) {
            player = new Player(this, words[1], new InetSocketAddress(words.length > 2 ? words[2] : "127.0.0.1", 0),
                left.getOrDefault(words[1], world.getSpawnLocation()));
            players.put(words[1], player);
            // Only the join event fires here; Bukkit fires login events before it.
            call(new PlayerJoinEvent(), player);
        } else if (words[0].equals("wait")) {
            scheduler.advance(Long.parseLong(words[1]) * 20);
        } else if (words[0].equals("quit")) {
            quit(player);
        } else if (words[0].equals("where")) {
            System.out.println(player);
        } else if (words[0].equals("move")) {
            Location from = player.getLocation();
            PlayerMoveEvent move = new PlayerMoveEvent(from, new Location(world, Double.parseDouble(words[2]),
                Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                words.length > 6 ? Float.parseFloat(words[5]) : from.getYaw(),
                words.length > 6 ? Float.parseFloat(words[6]) : from.getPitch()));
            // A cancelled move is ignored here and the event's destination is applied; Bukkit
            // sends the player back to the from location.
            player.teleport(call(move, player).getTo());
            System.out.println(player);
        } else if (ACTIONS.containsKey(words[0])) {
            boolean cancelled = call(ACTIONS.get(words[0]).get(), player).isCancelled();
            System.out.println(words[1] + " " + words[0] + (cancelled ? ": cancelled" : ": done"));
        } else {
            send(players.get(words[0]), line.trim().substring(words[0].length()).trim());
        }
    }

    private void send(Player player, String text) {
        if (!text.startsWith("/")) {
            // Fired synchronously here; Bukkit fires AsyncPlayerChatEvent off the main thread for
            // player chat.
            if (!call(new AsyncPlayerChatEvent(), player).isCancelled()) {
                players.values().forEach(other -> other.sendMessage("<" + player.getName() + "> " + text));
            }
        } else if (!call(new PlayerCommandPreprocessEvent(text), player).isCancelled()) {
            String[] words = text.substring(1).split(" +");
            Command command = plugin.getCommand(words[0].toLowerCase());
            if (command == null) {
                player.sendMessage("Unknown command: " + words[0]);
            } else {
                command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    private <T extends Event> T call(T event, Player player) {
        event.setPlayer(player);
        pluginManager.callEvent(event);
        return event;
    }

    public void quit(Player player) {
        if (players.get(player.getName()) == player) {
            call(new PlayerQuitEvent(), player);
            players.remove(player.getName());
            left.put(player.getName(), player.getLocation());
        }
    }

    public Player getPlayer(String name) { return players.get(name); }
    public List<World> getWorlds() { return List.of(world); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
}
