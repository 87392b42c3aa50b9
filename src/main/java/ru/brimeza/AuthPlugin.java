/*
 * Keeps players on a Bukkit server locked down until they log in. On join, a player is checked
 * against a per-IP account limit, has their position recorded, is optionally sent to spawn, is
 * blinded, and gets a delayed kick task. Until authenticatePlayer adds their name to the
 * authenticated set, the event handlers cancel movement, chat, most commands, interaction, item
 * drops and pickups, damage and inventory clicks. canLogin and handleLoginAttempt keep a per-name
 * failure count and a lockout deadline. onEnable must run first because it creates every map the
 * handlers and public methods read.
 */
package ru.brimeza;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

import ru.brimeza.commands.ChangePasswordCommand;
import ru.brimeza.commands.LoginCommand;
import ru.brimeza.commands.RegisterCommand;
import ru.brimeza.database.Database;
import ru.brimeza.utils.LanguageManager;

public class AuthPlugin extends JavaPlugin implements Listener {
    /**
     * Names, not UUIDs, of players who passed login. It is a concurrent set because the
     * AsyncPlayerChatEvent handlers read it off the main server thread.
     */
    private Set<String> authenticatedPlayers;
    private Location spawnLocation;
    private Database database;
    /**
     * Pending kick task for each player still logging in. Login and quit both remove and cancel
     * it, so a finished task never kicks a player who already logged in.
     */
    private Map<String, BukkitTask> loginTimeoutTasks;
    /**
     * Where the player stood when they joined. It is filled only when save-last-location is on,
     * and authenticatePlayer consumes it once.
     */
    private Map<String, Location> lastLocations;
    private LanguageManager languageManager;
    /**
     * Consecutive failed logins per name, compared with settings.max-login-attempts.
     */
    private Map<String, Integer> loginAttempts;
    /**
     * Lockout deadline per name in epoch milliseconds, as System.currentTimeMillis() would return
     * it.
     */
    private Map<String, Long> loginBlockTime;
    /**
     * IP string mapped to the UUIDs that joined from it. It lives only in memory, so the counts
     * start empty after each enable.
     */
    private Map<String, Set<UUID>> ipAccounts;

    @Override
    public void onEnable() {
        // The collections are built before commands and listeners are registered, since both read
        // them straight away.
        authenticatedPlayers = ConcurrentHashMap.newKeySet();
        loginTimeoutTasks = new HashMap<>();
        lastLocations = new HashMap<>();
        loginAttempts = new HashMap<>();
        loginBlockTime = new HashMap<>();
        ipAccounts = new HashMap<>();
        
        // Сохраняем конфигурацию по умолчанию
        saveDefaultConfig();
        
        // Инициализируем менеджер языков
        languageManager = new LanguageManager(this);
        
        // The database is created and initialized before the commands that receive this plugin are
        // wired up.
        database = new Database(this);
        database.initialize();
        
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("register").setExecutor(new RegisterCommand(this));
        getCommand("changepassword").setExecutor(new ChangePasswordCommand(this));
        getServer().getPluginManager().registerEvents(this, this);
        
        // A saved "spawn" entry is read back as a serialized Location; otherwise the spawn of the
        // server's first world is used.
        if (getConfig().contains("spawn")) {
            spawnLocation = (Location) getConfig().get("spawn");
        } else {
            spawnLocation = getServer().getWorlds().get(0).getSpawnLocation();
        }
        
        getLogger().info("AuthPlugin успешно включен!");
    }

    @Override
    public void onDisable() {
        // Сохраняем последние локации всех аутентифицированных игроков
        for (String playerName : authenticatedPlayers) {
            // Lookup by name returns null for players no longer online, and those are skipped.
            Player player = getServer().getPlayer(playerName);
            if (player != null) {
                database.saveLastLocation(player.getUniqueId(), player.getLocation());
            }
        }
        
        authenticatedPlayers.clear();
        loginTimeoutTasks.values().forEach(BukkitTask::cancel);
        loginTimeoutTasks.clear();
        lastLocations.clear();
        // The database is closed last, after the loop above has written every online authenticated
        // player's location.
        database.close();
        getLogger().info("AuthPlugin выключен!");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ip = player.getAddress().getAddress().getHostAddress();
        
        // Проверяем лимит аккаунтов с одного IP
        int maxAccounts = getConfig().getInt("settings.max-accounts-per-ip", 2);
        // A limit of zero or less turns the check off. With the default of 2, a third distinct
        // UUID from one IP is kicked, while UUIDs already in the set always pass and are never
        // counted twice.
        if (maxAccounts > 0) {
            Set<UUID> accounts = ipAccounts.computeIfAbsent(ip, k -> new HashSet<>());
            if (!accounts.contains(player.getUniqueId()) && accounts.size() >= maxAccounts) {
                player.kickPlayer(languageManager.getMessage("too-many-accounts")
                    .replace("{max}", String.valueOf(maxAccounts)));
                return;
            }
            accounts.add(player.getUniqueId());
        }
        
        // Запоминаем последнюю локацию
        if (getConfig().getBoolean("settings.save-last-location", true)) {
            // The location is taken before the spawn teleport below, so it is where the player
            // logged off rather than the spawn point.
            lastLocations.put(player.getName(), player.getLocation());
        }
        
        if (getConfig().getBoolean("settings.teleport-to-spawn", true)) {
            player.teleport(spawnLocation);
        }
        // Blindness lasts Integer.MAX_VALUE ticks at amplifier 1 with no ambient effect or
        // particles. Only authenticatePlayer removes it.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        
        int timeout = getConfig().getInt("settings.login-timeout", 180);
        // The timeout is in seconds, and multiplying by 20 gives ticks, so the default 180 becomes
        // 3600 ticks. The task checks authentication when it fires, not when it is scheduled.
        BukkitTask task = getServer().getScheduler().runTaskLater(this, () -> {
            if (!isPlayerAuthenticated(player)) {
                player.kickPlayer(languageManager.getMessage("timeout"));
            }
        }, timeout * 20L);
        
        loginTimeoutTasks.put(player.getName(), task);
        
        // Registered players are told to log in, and everyone else to register.
        if (database.isRegistered(player.getUniqueId())) {
            player.sendMessage(languageManager.getMessage("must-login"));
        } else {
            player.sendMessage(languageManager.getMessage("not-registered"));
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        
        // Статус нужен до удаления данных игрока
        boolean wasAuthenticated = isPlayerAuthenticated(player);
        
        // Удаляем данные игрока, кроме попыток входа и блокировки
        authenticatedPlayers.remove(playerName);
        
        BukkitTask task = loginTimeoutTasks.remove(playerName);
        if (task != null) {
            task.cancel();
        }
        
        // Сохраняем последнюю локацию
        if (wasAuthenticated && getConfig().getBoolean("settings.save-last-location", true)) {
            database.saveLastLocation(player.getUniqueId(), player.getLocation());
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!isPlayerAuthenticated(event.getPlayer())) {
            Location from = event.getFrom();
            Location to = event.getTo();
            
            // Проверяем только движение (x, y, z)
            if (from.getX() != to.getX() || 
                from.getY() != to.getY() || 
                from.getZ() != to.getZ()) {
                event.setTo(from);
            } 
            // Проверяем, разрешено ли вращение головы
            else if (!getConfig().getBoolean("settings.allow-head-rotation", true)) {
                // Если поворот головы отключен, возвращаем исходные углы
                if (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch()) {
                    to.setYaw(from.getYaw());
                    to.setPitch(from.getPitch());
                    event.setTo(to);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!event.isCancelled() && !isPlayerAuthenticated(event.getPlayer())) {
            // The first token is lowercased, so "/Login secret" becomes "/login" and is let
            // through.
            String command = event.getMessage().split(" ")[0].toLowerCase();
            if (!command.equals("/login") && !command.equals("/register") && 
                !command.equals("/l") && !command.equals("/reg")) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(languageManager.getMessage("must-login"));
            }
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!event.isCancelled() && !isPlayerAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(languageManager.getMessage("must-login"));
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isPlayerAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!isPlayerAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!event.isCancelled() && !isPlayerAuthenticated(event.getPlayer())) {
            // The whole message is matched by prefix, so a longer command such as "/position" also
            // matches "/pos".
            String command = event.getMessage().toLowerCase();
            if (command.startsWith("/coords") || 
                command.startsWith("/pos") || 
                command.startsWith("/location") || 
                command.startsWith("/whereami") || 
                command.startsWith("/getpos")) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(languageManager.getMessage("must-login"));
            }
        }
    }

    public boolean isPlayerAuthenticated(Player player) {
        // Authentication is keyed by name, so it applies to whoever is online under that name.
        return authenticatedPlayers.contains(player.getName());
    }

    /**
     * Marks the player as logged in, then undoes the join-time restrictions: it cancels the kick
     * task, removes blindness, clears the failure counters and returns the player to their
     * recorded location.
     */
    public void authenticatePlayer(Player player) {
        String playerName = player.getName();
        authenticatedPlayers.add(playerName);
        
        BukkitTask task = loginTimeoutTasks.remove(playerName);
        if (task != null) {
            task.cancel();
        }
        
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        
        // Очищаем данные о попытках входа
        loginAttempts.remove(playerName);
        loginBlockTime.remove(playerName);
        
        // Восстанавливаем последнюю локацию
        Location lastLocation = lastLocations.get(playerName);
        if (lastLocation != null) {
            player.teleport(lastLocation);
            // The entry is removed after the teleport, so a later call for the same name does not
            // teleport again.
            lastLocations.remove(playerName);
        }
    }

    public Database getDatabase() {
        return database;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Returns false while a lockout is running and tells the player how many whole seconds remain.
     * For example, with a 300-second block set at time t and a check at t+120.5s,
     * (300000-120500)/1000 gives 179. Once the deadline has passed, both the deadline and the
     * count are cleared, so counting starts again from zero.
     */
    public boolean canLogin(Player player) {
        String playerName = player.getName();
        int maxAttempts = getConfig().getInt("settings.max-login-attempts", 3);
        
        // Zero or fewer maximum attempts disables lockouts entirely.
        if (maxAttempts <= 0) return true;
        
        Long blockUntil = loginBlockTime.get(playerName);
        if (blockUntil != null) {
            if (System.currentTimeMillis() < blockUntil) {
                long remainingTime = (blockUntil - System.currentTimeMillis()) / 1000;
                player.sendMessage(languageManager.getMessage("login-attempts-exceeded")
                    .replace("{time}", String.valueOf(remainingTime)));
                return false;
            } else {
                loginBlockTime.remove(playerName);
                loginAttempts.remove(playerName);
            }
        }
        
        return true;
    }

    public void handleLoginAttempt(Player player, boolean success) {
        String playerName = player.getName();
        int maxAttempts = getConfig().getInt("settings.max-login-attempts", 3);
        
        // With lockouts disabled, nothing is counted or messaged, even on failure.
        if (maxAttempts <= 0) return;
        
        if (success) {
            loginAttempts.remove(playerName);
            loginBlockTime.remove(playerName);
        } else {
            // With the default maximum of 3, the first failure stores 1 and reports 2 remaining.
            // The third failure stores a deadline of now plus 300 seconds times 1000, which is
            // 300000 ms. The count stays at 3 until canLogin sees that the deadline has expired.
            int attempts = loginAttempts.getOrDefault(playerName, 0) + 1;
            loginAttempts.put(playerName, attempts);
            
            int remainingAttempts = maxAttempts - attempts;
            if (attempts >= maxAttempts) {
                int blockTime = getConfig().getInt("settings.login-block-time", 300);
                loginBlockTime.put(playerName, System.currentTimeMillis() + blockTime * 1000L);
                player.sendMessage(languageManager.getMessage("login-attempts-exceeded")
                    .replace("{time}", String.valueOf(blockTime)));
            } else {
                player.sendMessage(languageManager.getMessage("wrong-password")
                    .replace("{attempts}", String.valueOf(remainingAttempts)));
            }
        }
    }

    /**
     * LOWEST priority makes this run before the other command handlers. Because it cancels the
     * event, the handlers that check isCancelled skip it and do not send a second message.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Unlike the handlers that check isCancelled first, this one acts even on events that are
        // already cancelled.
        String command = event.getMessage().split(" ")[0].toLowerCase();
        
        // Разрешаем только команды аутентификации
        if (!isPlayerAuthenticated(player) && 
            !command.equals("/login") && !command.equals("/register") && 
            !command.equals("/l") && !command.equals("/reg")) {
            
            // Запрещаем все остальные команды
            event.setCancelled(true);
            player.sendMessage(languageManager.getMessage("must-login"));
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!event.isCancelled() && !isPlayerAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(languageManager.getMessage("must-login"));
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isPlayerAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        if (!isPlayerAuthenticated(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        // Pickup events fire for any entity, so only players are filtered.
        if (event.getEntity() instanceof Player && 
            !isPlayerAuthenticated((Player) event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Unauthenticated players cannot be hurt while they stand blinded at spawn.
        if (event.getEntity() instanceof Player && 
            !isPlayerAuthenticated((Player) event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getWhoClicked returns a HumanEntity, so it is narrowed to Player before the name lookup.
        if (event.getWhoClicked() instanceof Player && 
            !isPlayerAuthenticated((Player) event.getWhoClicked())) {
            event.setCancelled(true);
        }
    }
}
