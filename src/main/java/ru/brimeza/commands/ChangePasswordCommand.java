/*
 * Lets a logged-in player replace their password. The old password is checked against the stored
 * hash before the new one is hashed and saved. Exactly one reply is sent from the language file,
 * chosen by the first check that fails.
 */
package ru.brimeza.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.brimeza.AuthPlugin;

public class ChangePasswordCommand implements CommandExecutor {
    private final AuthPlugin plugin;

    public ChangePasswordCommand(AuthPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String message;
        if (!(sender instanceof Player player)) {
            message = "players-only";
        } else if (!plugin.isPlayerAuthenticated(player)) {
            message = "must-login";
        } else if (args.length != 2) {
            message = "changepassword-usage";
        } else if (!plugin.getDatabase().checkPassword(player.getUniqueId(), args[0])) {
            message = "wrong-old-password";
        } else {
            plugin.getDatabase().changePassword(player.getUniqueId(), args[1]);
            message = "password-changed";
        }
        sender.sendMessage(plugin.getLanguageManager().getMessage(message));
        // Always true, so Bukkit never prints the plugin.yml usage line; usage errors get their
        // own message instead.
        return true;
    }
}
