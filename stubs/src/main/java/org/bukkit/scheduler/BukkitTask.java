// Bukkit API stand-in.
package org.bukkit.scheduler;

/**
 * Bukkit declares this as an interface, not a class.
 */
public class BukkitTask {
    final long due;
    final Runnable runnable;
    boolean cancelled;

    BukkitTask(long due, Runnable runnable) {
        this.due = due;
        this.runnable = runnable;
    }

    public void cancel() { cancelled = true; }
}
