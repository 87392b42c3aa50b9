/*
 * Runs the plugin end to end on the console server. Each test feeds script lines such as join,
 * quit, move, wait, chat and commands, then asserts on captured standard output, on plugin state
 * or on the SQLite file. start runs before every test and is also called inside tests to disable
 * the plugin and load a new instance over the same temporary folder, so saved config, language
 * files and accounts are checked across restarts.
 */
package ru.brimeza;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthPluginTest {
    /**
     * Collects everything printed by the server, the players and the plugin; run clears it so that
     * each call returns only its own lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    @TempDir
    File plugins;
    private Path data;
    private Server server;
    private AuthPlugin plugin;

    // Запуск и перезапуск сервера на той же папке
    @BeforeEach
    void start() throws Exception {
        // On a second call within one test, the old instance is disabled before a new one loads
        // over the same folder.
        if (plugin != null) {
            plugin.onDisable();
        }
        System.setOut(new PrintStream(out, true));
        // The folder is named after the plugin name given in plugin.yml.
        data = plugins.toPath().resolve("AuthPlugin");
        server = new Server();
        plugin = (AuthPlugin) server.load(plugins);
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.step(line);
        }
        return out.toString();
    }

    private boolean says(String output, String key) {
        // Colour codes are stripped and only the text before the first '{' is kept, so messages
        // with placeholders still match on their fixed start.
        return output.contains(ChatColor.stripColor(plugin.getLanguageManager().getMessage(key)).split("\\{")[0]);
    }

    private boolean loggedIn() { return plugin.isPlayerAuthenticated(server.getPlayer("Steve")); }

    @Test
    void startWritesDataFolderAndTakesSpawnFromConfig() throws Exception {
        assertTrue(Files.exists(data.resolve("lang/en.yml")) && Files.exists(data.resolve("database.db")));
        // A Location map tagged with '==' in config.yml, read back as the spawn after the restart.
        Files.writeString(data.resolve("config.yml"), "spawn: {==: org.bukkit.Location, world: world, x: 7, y: 70, z: 3, "
            + "yaw: 0, pitch: 0}");
        start();
        assertTrue(run("join Steve", "where Steve").contains("world 7.0 70.0 3.0"));
    }

    @Test
    void joinBlindsAsksLimitsAccountsPerIpAndTimesOut() {
        String first = run("join Steve 127.0.0.2", "where Steve");
        // An unregistered player is told to register and is blinded until authenticated.
        assertTrue(says(first, "not-registered") && first.contains("BLINDNESS"));
        assertTrue(says(run("Steve /reg abc abc", "quit Steve", "join Steve 127.0.0.2"), "must-login"));
        // Alex and Bob join from the address Steve used, and Bob is expected to be refused.
        run("join Alex 127.0.0.2", "join Bob 127.0.0.2", "wait 179");
        assertNull(server.getPlayer("Bob"));
        // After 179 seconds nothing is kicked yet; the timeout kick for Alex comes with the 180th
        // second.
        assertTrue(says(run("wait 1"), "timeout") && server.getPlayer("Alex") == null);
    }

    @Test
    void registerLogsInAndRefusesWrongInput() {
        assertTrue(says(run("join Steve", "Steve /reg abc abd"), "passwords-dont-match"));
        assertTrue(says(run("Steve /register abc"), "register-usage") && !loggedIn());
        assertTrue(says(run("Steve /register abc abc"), "register-success") && loggedIn());
        assertTrue(says(run("Steve /register abc abc"), "already-logged-in"));
        assertTrue(says(run("quit Steve", "join Steve", "Steve /reg abc abc"), "already-registered"));
    }

    @Test
    void loginCountsFailuresBlocksAndRestoresPlace() {
        run("join Steve", "Steve /reg abc abc", "move Steve 10 65 10", "quit Steve", "join Steve");
        assertTrue(run("Steve /l bad").contains(": 2"));
        // The 200-second wait shows that a logged-in player is not kicked by the timeout, and
        // where shows the saved place restored with blindness removed.
        String login = run("Steve /l abc", "wait 200", "where Steve");
        assertTrue(login.endsWith("Steve at world 10.0 65.0 10.0 0.0 0.0, effects []\n"), login);
        run("quit Steve", "join Steve", "Steve /l bad", "Steve /l bad");
        // Three failures in a row block login, and the block survives a quit and a rejoin, even
        // with the right password.
        assertTrue(says(run("Steve /l bad", "quit Steve", "join Steve", "Steve /l abc"), "login-attempts-exceeded")
            && !loggedIn());
    }

    @Test
    void changePasswordNeedsLoginAndTheOldPassword() {
        run("join Steve", "Steve /reg abc abc");
        assertTrue(says(run("Steve /changepassword bad new"), "wrong-old-password"));
        assertTrue(says(run("Steve /changepassword abc new"), "password-changed"));
        // After the change, the old password no longer logs in; loggedIn confirms this on the next
        // line.
        assertTrue(says(run("quit Steve", "join Steve", "Steve /changepassword new a", "Steve /l abc"), "must-login"));
        assertTrue(!loggedIn() && says(run("Steve /l new"), "login-success"));
    }

    @Test
    void everythingIsLockedUntilLogin() {
        String[] acts = {"interact Steve", "drop Steve", "pickup Steve", "damage Steve", "click Steve", "Steve hi",
            "Steve /spawn"};
        run("join Steve", "move Steve 0.5 64 0.5 90 10");
        // set replaces the whole settings section, turning head rotation off for the moves below.
        plugin.getConfig().set("settings", Map.of("allow-head-rotation", false));
        run("move Steve 5 64 5", "move Steve 0.5 64 0.5 45 0");
        // Both the walk and the turn are undone: Steve keeps the position and the 90/10 rotation
        // from before the setting changed.
        assertEquals("world 0.5 64.0 0.5 90.0 10.0", server.getPlayer("Steve").getLocation().toString());
        // /l and /reg pass through before login, so neither answers with must-login.
        assertFalse(says(run("Steve /l a", "Steve /reg"), "must-login"));
        String before = run(acts);
        // No action went through, no chat line was broadcast, and /spawn never reached command
        // lookup.
        assertTrue(says(before, "must-login") && !before.matches("(?s).*(done|<Steve>|Unknown).*"));
        String after = run("Steve /reg abc abc", "move Steve 5 64 5") + run(acts);
        assertTrue(after.contains("world 5.0 64.0 5.0") && after.contains("<Steve> hi") && after.contains("Unknown"));
        assertFalse(after.contains("cancel"));
    }

    @Test
    void quitAndStopSaveLocationsOfLoggedInPlayers() throws Exception {
        run("join Steve", "Steve /reg abc abc", "move Steve 3 64 4", "quit Steve", "join Alex", "Alex /reg abc abc",
            "move Alex 7 64 8");
        plugin.onDisable();
        // Concatenates name, x, z and password for each row; x and z come back as REAL text, for
        // example 7.0 and 8.0.
        ResultSet rows = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("database.db")).createStatement()
            .executeQuery("SELECT name || x || z || password FROM players ORDER BY name");
        assertTrue(rows.next() && rows.getString(1).startsWith("Alex7.08.0"));
        // Steve's place was saved when he quit and Alex's by onDisable; the password column holds
        // a hash, not abc.
        assertTrue(rows.next() && rows.getString(1).startsWith("Steve3.04.0") && !rows.getString(1).endsWith("abc"));
    }

    @Test
    void languageComesFromConfigWithFallbacks() throws Exception {
        assertTrue(!plugin.getLanguageManager().setLanguage("de") && plugin.getLanguageManager().setLanguage("en"));
        // Leaves only the timeout message in en.yml; the restart keeps the edited file.
        Files.writeString(data.resolve("lang/en.yml"), "messages:\n  timeout: Time is up\n");
        start();
        assertEquals("Time is up", plugin.getLanguageManager().getMessage("timeout"));
        // A message missing from en.yml still appears, here in Russian, so lookups fall back to
        // that language.
        assertTrue(run("join Steve").contains("Зарегистрируйтесь"));
        assertEquals(ChatColor.RED + "Missing message: nope", plugin.getLanguageManager().getMessage("nope"));
        Files.writeString(data.resolve("config.yml"), "language: xx");
        start();
        // An unknown language code in config.yml falls back to ru.
        assertEquals("ru", plugin.getLanguageManager().getCurrentLanguage());
    }
}
