/*
 * Logs a registered, not yet authenticated player in with one password argument. The plugin first
 * decides whether a login is allowed, then records the outcome of the attempt, and only a correct
 * password authenticates.
 */
package ru.brimeza.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.brimeza.AuthPlugin;

public class LoginCommand implements CommandExecutor {
    private final AuthPlugin plugin;

    public LoginCommand(AuthPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Stays null when canLogin refuses or the password is wrong, so in those cases this method
        // sends nothing itself.
        String message = null;
        if (!(sender instanceof Player player)) {
            message = "players-only";
        } else if (plugin.isPlayerAuthenticated(player)) {
            message = "already-logged-in";
        } else if (!plugin.getDatabase().isRegistered(player.getUniqueId())) {
            message = "not-registered";
        } else if (args.length != 1) {
            message = "login-usage";
        } else if (plugin.canLogin(player)) {
            // О неверном пароле сообщает handleLoginAttempt
            boolean success = plugin.getDatabase().checkPassword(player.getUniqueId(), args[0]);
            // Recorded before authenticating and for both outcomes, so the plugin sees successful
            // attempts as well as failed ones.
            plugin.handleLoginAttempt(player, success);
            if (success) {
                plugin.authenticatePlayer(player);
                message = "login-success";
            }
        }
        if (message != null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage(message));
        }
        return true;
    }
}
