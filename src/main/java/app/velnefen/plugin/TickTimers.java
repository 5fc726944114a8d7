/*
 * Runs every tick trigger of every loaded graph on a repeating global scheduler timer, and keeps
 * the returned tasks so they can be cancelled together. install, cancelAll and running are
 * synchronized on the instance because they share the task list.
 */
package app.velnefen.plugin;

import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.value.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class TickTimers {

    private static final long MIN_INTERVAL = 1;
    private static final long DEFAULT_INTERVAL = 20;

    private final Scheduler scheduler;
    private final Logger log;
    private final List<Scheduler.Task> tasks = new ArrayList<>();

    public TickTimers(Scheduler scheduler, Logger log) {
        if (scheduler == null) {
            throw new IllegalArgumentException("timers need a scheduler");
        }
        this.scheduler = scheduler;
        this.log = log == null ? Logger.getLogger("velnefen") : log;
    }

    /**
     * Cancels the previous timers first, so installing again after a reload replaces the timers
     * rather than adding to them. Returns how many timers are now running, or 0 for a null
     * registry.
     */
    public synchronized int install(PackRegistry registry) {
        cancelAll();
        if (registry == null) {
            return 0;
        }
        for (LoadedEntity entity : registry.entities()) {
            if (entity.graph == null) {
                continue;
            }
            for (CompiledNode node : entity.graph.triggersOf(PackRegistry.ON_TICK)) {
                start(entity, node);
            }
        }
        return tasks.size();
    }

    public synchronized void cancelAll() {
        for (Scheduler.Task task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    public synchronized int running() {
        return tasks.size();
    }

    /**
     * The interval is passed as both timing arguments. Each timer keeps its own counter and passes
     * 1, 2, 3 and so on as a double pin.
     */
    private void start(LoadedEntity entity, CompiledNode node) {
        long interval = interval(entity, node);
        AtomicLong tick = new AtomicLong();
        tasks.add(scheduler.runGlobalTimer(
                () -> Runs.fireOne(entity, node, (double) tick.incrementAndGet()),
                interval,
                interval));
    }

    /**
     * A node without "interval" data runs every 20 ticks, and 20 is also the fallback handed to
     * Values.asLong. Values below 1, such as 0 or -5, are logged and raised to 1.
     */
    private long interval(LoadedEntity entity, CompiledNode node) {
        Object raw = node.data("interval");
        long interval = raw == null ? DEFAULT_INTERVAL : Values.asLong(raw, DEFAULT_INTERVAL);
        if (interval < MIN_INTERVAL) {
            log.warning(entity.qualifiedId() + ": \"" + node.id + "\" asks for every "
                    + interval + " ticks, which is not a thing the server can do: running it every "
                    + MIN_INTERVAL + " instead");
            return MIN_INTERVAL;
        }
        return interval;
    }
}
