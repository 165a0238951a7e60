package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Bukkit server's scheduler: a delayed task runs once its ticks have passed, and the
 * host advances the ticks.
 */
public class BukkitScheduler {

    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();

    private long tick;

    public synchronized int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        tasks.put(task, tick + delay);

        return tasks.size();
    }

    /** The host's part: one tick passes, and each task that is due runs. */
    public void tick() {
        List<Runnable> due = new ArrayList<>();

        synchronized (this) {
            tick++;

            tasks.entrySet().removeIf(task -> task.getValue() <= tick && due.add(task.getKey()));
        }

        due.forEach(Runnable::run);
    }

}
