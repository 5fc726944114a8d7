package app.velnefen.platform;

import app.velnefen.core.graph.Scheduler;
import app.velnefen.platform.paper.PaperScheduler;

import org.bukkit.plugin.Plugin;

/**
 * Picks the scheduler for this server, and offers an inline one that runs work on the calling thread.
 */
public final class Schedulers {

    private Schedulers() {
    }

    /** The scheduler for this server; {@code PaperScheduler} handles both Paper and Folia. */
    public static Scheduler detect(Plugin plugin) {
        // Built before the Folia check, so the same scheduler type is returned on both kinds of
        // server.
        PaperScheduler scheduler = new PaperScheduler(plugin);
        if (PaperScheduler.isFolia()) {
            plugin.getLogger().info("Folia detected, work will be placed by entity and by region");
        }
        return scheduler;
    }

    /** True on a Folia server. */
    public static boolean isFolia() {
        return PaperScheduler.isFolia();
    }

    /**
     * A scheduler that runs every task at once on the calling thread: delays are ignored and timers
     * run only once.
     */
    public static Scheduler inline() {
        // A new instance each time, though it holds no state.
        return new Inline();
    }

    private static final class Inline implements Scheduler {

        /** Every task has already run by the time it is returned, so there is nothing left to cancel. */
        private static final Task DONE = new Task() {
            @Override
            public void cancel() {
            }

            @Override
            public boolean cancelled() {
                // Reports cancelled so callers do not wait on or cancel work that has already
                // finished.
                return true;
            }
        };

        /**
         * A null task is skipped, and DONE is still returned.
         */
        private static Task run(Runnable task) {
            if (task != null) {
                task.run();
            }
            return DONE;
        }

        @Override
        public Task runGlobal(Runnable task) {
            return run(task);
        }

        @Override
        public Task runGlobalLater(Runnable task, long delayTicks) {
            return run(task);
        }

        @Override
        public Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
            // A timer runs its task exactly once and never repeats.
            return run(task);
        }

        @Override
        public Task runFor(Object entity, Runnable task) {
            return run(task);
        }

        @Override
        public Task runForLater(Object entity, Runnable task, long delayTicks) {
            return run(task);
        }

        @Override
        public Task runForTimer(Object entity, Runnable task, long delayTicks, long periodTicks) {
            return run(task);
        }

        @Override
        public Task runAt(Object location, Runnable task) {
            return run(task);
        }

        @Override
        public Task runAtLater(Object location, Runnable task, long delayTicks) {
            return run(task);
        }

        @Override
        public Task runAtTimer(Object location, Runnable task, long delayTicks, long periodTicks) {
            return run(task);
        }

        @Override
        public Task runAsync(Runnable task) {
            // Even async work runs on the calling thread, blocking it until done.
            return run(task);
        }
    }
}
