// Bukkit API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final InetSocketAddress address;
    private final Set<PotionEffectType> effects = EnumSet.noneOf(PotionEffectType.class);
    private Location location;

    public Player(Server server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.address = address;
        this.location = location;
    }

    public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
    public Location getLocation() { return location; }

    public UUID getUniqueId() {
        // The UUID comes from the name bytes alone; Bukkit uses the account's UUID.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect) { return effects.add(effect.getType()); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void kickPlayer(String message) {
        System.out.println(name + " kicked: " + ChatColor.stripColor(message));
        // No PlayerKickEvent fires here, only the quit.
        server.quit(this);
    }

    @Override
    public String toString() { return name + " at " + location + ", effects " + effects; }
}
