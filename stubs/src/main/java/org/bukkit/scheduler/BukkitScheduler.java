/* Stand-in for the Minecraft server's API: runs plugins' tasks on server ticks. Time only moves when
 * the host calls tick(): a task scheduled with delay d runs on the d-th tick() after it was
 * scheduled (delay 0 on the next one), a timer then every period ticks; tasks due on the same tick
 * run in the order they were (re)scheduled. An exception in a task is logged and the task goes on
 * being scheduled. Asynchronous tasks run at once on their own background thread.
 *
 * Host side: void tick() (one server tick). */
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        long order;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (BukkitScheduler.this) {
                queue.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                Logger log = owner.getLogger() != null ? owner.getLogger() : PluginManager.serverLogger();
                log.log(Level.WARNING, "Task #" + id + " of " + owner.getName() + " threw an exception", t);
            }
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order));
    private final List<Task> async = new CopyOnWriteArrayList<>();
    private long tick;
    private long order;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin);
        Task t = new Task(plugin, task, 0);
        async.add(t);
        Thread thread = new Thread(() -> {
            try {
                if (!t.cancelled) t.run();
            } finally {
                async.remove(t);
            }
        }, plugin.getName() + " async task #" + t.id);
        thread.setDaemon(true);
        thread.start();
        return t;
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        check(plugin);
        Task t = new Task(plugin, body, period);
        synchronized (this) {
            t.due = tick + Math.max(1, delay);
            t.order = order++;
            queue.add(t);
        }
        return t;
    }

    private static void check(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " scheduled a task while not enabled");
    }

    /** Cancels every pending task of the plugin (asynchronous ones that have not started yet included). */
    public void cancelTasks(Plugin plugin) {
        List<Task> mine;
        synchronized (this) {
            mine = queue.stream().filter(t -> t.owner == plugin).toList();
        }
        for (Task t : mine) t.cancel();
        for (Task t : async) if (t.owner == plugin) t.cancelled = true;
    }

    /** Advances one tick and runs what is due on it. */
    public void tick() {
        long now;
        synchronized (this) {
            now = ++tick;
        }
        while (true) {
            Task t;
            synchronized (this) {
                t = queue.peek();
                if (t == null || t.due > now) return;
                queue.poll();
            }
            if (t.cancelled) continue;
            t.run();
            if (t.period > 0) {
                synchronized (this) {
                    if (!t.cancelled) {
                        t.due = now + t.period;
                        t.order = order++;
                        queue.add(t);
                    }
                }
            }
        }
    }
}
