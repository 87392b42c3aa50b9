/*
 * Stores accounts in an SQLite file in the plugin's data folder, one row per player UUID, holding
 * the name, a SHA-256 password hash and the last location. Each public method builds SQL with
 * placeholders and passes it to execute, which returns at most one string. Password checks compare
 * hashes, never plain text. initialize must run first, since every other method uses the
 * connection it opens.
 */
package ru.brimeza.database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.Location;

import ru.brimeza.AuthPlugin;

public class Database {
    private final AuthPlugin plugin;
    private Connection connection;

    public Database(AuthPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db"));
            // The location columns are nullable, so register inserts only uuid, name and password,
            // and saveLastLocation fills the rest later.
            execute("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, password TEXT NOT NULL, "
                + "world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Ошибка подключения к базе данных: " + e.getMessage());
        }
    }

    public boolean isRegistered(UUID uuid) {
        // The password column is NOT NULL, so a null hash means either no row or a database error,
        // which has already been logged.
        return getPasswordHash(uuid) != null;
    }

    public void register(UUID uuid, String name, String password) {
        // A second insert for the same UUID breaks the primary key; the error is logged and the
        // existing row stays unchanged.
        execute("INSERT INTO players (uuid, name, password) VALUES (?, ?, ?)", uuid.toString(), name, hash(password));
    }

    public boolean checkPassword(UUID uuid, String password) {
        // For an unregistered UUID the stored hash is null, so equals gives false.
        return hash(password).equals(getPasswordHash(uuid));
    }

    public void changePassword(UUID uuid, String password) {
        execute("UPDATE players SET password = ? WHERE uuid = ?", hash(password), uuid.toString());
    }

    public void saveLastLocation(UUID uuid, Location location) {
        execute("UPDATE players SET world = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ? WHERE uuid = ?",
            location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
            location.getYaw(), location.getPitch(), uuid.toString());
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Ошибка при закрытии базы данных: " + e.getMessage());
        }
    }

    private String getPasswordHash(UUID uuid) {
        return execute("SELECT password FROM players WHERE uuid = ?", uuid.toString());
    }

    // Первое значение ответа или null
    private String execute(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, hence i + 1.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute returns true only for statements that produce a result set, so INSERT and
            // UPDATE fall through to null.
            if (statement.execute()) {
                ResultSet result = statement.getResultSet();
                return result.next() ? result.getString(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Ошибка базы данных: " + e.getMessage());
        }
        return null;
    }

    // Пароли хранятся только как SHA-256
    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            // A 32-byte digest becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
