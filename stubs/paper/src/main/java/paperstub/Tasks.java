// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * The server's task queue: global, region and entity tasks run on the tick loop (one server, one
 * region), async tasks on a pool of daemon threads.
 */
public final class Tasks implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private final StubServer server;
    private final List<Task> queue = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "paperstub-async");
        thread.setDaemon(true);
        return thread;
    });

    Tasks(StubServer server) {
        this.server = server;
    }

    /** One scheduled piece of work. */
    final class Task implements ScheduledTask {
        final Plugin owner;
        final Consumer<ScheduledTask> body;
        final StubEntity entity;
        final Runnable retired;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Consumer<ScheduledTask> body, StubEntity entity, Runnable retired, long due, long period) {
            this.owner = owner;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }

        @Override
        public boolean isCancelled() { return cancelled; }
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, StubEntity entity, Runnable retired, long delay,
                          long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("plugin and task must not be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to schedule a task while disabled");
        if (delay < 1 || period == 0 || period < -1) throw new IllegalArgumentException("delay must be >= 1 and period >= 1");
        Task task = new Task(plugin, body, entity, retired, server.getCurrentTick() + delay, period);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    /** Runs every task due at this tick, in the order they were scheduled. */
    void runDue(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            for (Task task : queue) if (task.cancelled || task.due <= tick) due.add(task);
            queue.removeAll(due);
        }
        for (Task task : due) {
            if (task.cancelled || !task.owner.isEnabled()) continue;
            if (task.entity != null && task.entity.removed()) {
                task.cancelled = true;
                if (task.retired != null) task.retired.run();
                continue;
            }
            try {
                task.body.accept(task);
            } catch (Throwable error) {
                server.getLogger().log(Level.WARNING, "Task of " + task.owner.getName() + " threw", error);
            }
            if (task.period > 0 && !task.cancelled) {
                task.due = tick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    /** Cancels every task of a plugin that is being disabled. */
    void cancelAll(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(task -> {
                if (task.owner == plugin) task.cancelled = true;
                return task.cancelled;
            });
        }
    }

    void shutdown() {
        async.shutdownNow();
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, null, null, 1, -1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, null, null, delayTicks, -1);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, null, null, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored here and in the other two region methods, so region tasks join
        // the single tick-loop queue with global tasks, unlike Folia, which runs them on the
        // thread of the region that owns the location.
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to schedule a task while disabled");
        Task handle = new Task(plugin, task, null, null, 0, -1);
        async.execute(() -> {
            if (handle.cancelled) return;
            try {
                task.accept(handle);
            } catch (Throwable error) {
                server.getLogger().log(Level.WARNING, "Async task of " + plugin.getName() + " threw", error);
            }
        });
        return handle;
    }

    /** The scheduler of one entity: its tasks retire when the entity is removed. */
    EntityScheduler forEntity(StubEntity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return !entity.removed() ? schedule(plugin, task, entity, retired, delayTicks, -1) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                return !entity.removed() ? schedule(plugin, task, entity, retired, initialDelayTicks, periodTicks) : null;
            }
        };
    }
}
