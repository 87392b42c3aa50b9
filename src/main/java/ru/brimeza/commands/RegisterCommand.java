/*
 * Creates the account for a player who is neither logged in nor registered. The password must be
 * typed twice; its hash is stored and the player is logged in at once.
 */
package ru.brimeza.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.brimeza.AuthPlugin;

public class RegisterCommand implements CommandExecutor {
    private final AuthPlugin plugin;

    public RegisterCommand(AuthPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String message;
        if (!(sender instanceof Player player)) {
            message = "players-only";
        } else if (plugin.isPlayerAuthenticated(player)) {
            message = "already-logged-in";
        } else if (plugin.getDatabase().isRegistered(player.getUniqueId())) {
            message = "already-registered";
        } else if (args.length != 2) {
            message = "register-usage";
        } else if (!args[0].equals(args[1])) {
            message = "passwords-dont-match";
        } else {
            plugin.getDatabase().register(player.getUniqueId(), player.getName(), args[0]);
            // Authenticated right after the insert, so no /login is needed after registering.
            plugin.authenticatePlayer(player);
            message = "register-success";
        }
        sender.sendMessage(plugin.getLanguageManager().getMessage(message));
        return true;
    }
}
