// Bukkit API stand-in.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        BukkitTask task = new BukkitTask(tick + delay, runnable);
        tasks.add(task);
        return task;
    }

    /**
     * Tasks run only when advance is called, and Bukkit has no such method.
     */
    public void advance(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            for (BukkitTask task : List.copyOf(tasks)) {
                if (task.due <= tick && tasks.remove(task) && !task.cancelled) {
                    task.runnable.run();
                }
            }
        }
    }
}
