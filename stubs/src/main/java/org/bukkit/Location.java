// Bukkit API stand-in.
package org.bukkit;

import java.util.Map;

public class Location {
    private final World world;
    private final double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static Location deserialize(Map<String, Number> args) {
        // An unknown world name gives null here; Bukkit's deserialize throws
        // IllegalArgumentException.
        return new Location(World.WORLDS.get(args.get("world")), args.get("x").doubleValue(), args.get("y").doubleValue(),
            args.get("z").doubleValue(), args.get("yaw").floatValue(), args.get("pitch").floatValue());
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z + " " + yaw + " " + pitch; }
}
