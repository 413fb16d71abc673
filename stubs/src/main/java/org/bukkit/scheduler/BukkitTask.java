// Stand-in for the server's BukkitTask: a scheduled body with its next tick and period.
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {

    private final int id;
    final JavaPlugin plugin;
    final Consumer<BukkitTask> body;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(int id, JavaPlugin plugin, Consumer<BukkitTask> body, long nextTick, long period) {
        this.id = id;
        this.plugin = plugin;
        this.body = body;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
