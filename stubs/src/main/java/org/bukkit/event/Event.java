// Bukkit API stand-in.
package org.bukkit.event;

import org.bukkit.entity.Player;

public abstract class Event {
    private Player player;
    private boolean cancelled;

    public void setPlayer(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    /**
     * All events cancellable here, unlike Bukkit.
     */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
