// Bukkit API stand-in.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event {
    /**
     * Bukkit returns LivingEntity.
     */
    public Player getEntity() { return getPlayer(); }
}
