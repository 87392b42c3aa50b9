// Bukkit API stand-in.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public class World {
    static final Map<String, World> WORLDS = new HashMap<>();
    private final String name;
    /**
     * Spawn is fixed here; Bukkit has setSpawnLocation.
     */
    private final Location spawn = new Location(this, 0.5, 64, 0.5, 0, 0);

    public World(String name) {
        this.name = name;
        WORLDS.put(name, this);
    }

    public String getName() { return name; }
    public Location getSpawnLocation() { return spawn; }
}
