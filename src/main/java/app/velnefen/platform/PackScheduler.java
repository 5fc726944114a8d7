package app.velnefen.platform;

import app.velnefen.core.graph.Scheduler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Wraps one pack's scheduler and bounds how much one-shot work the pack may have waiting at once.
 * Past {@link #MAX_PENDING}, new work is refused: the refusal is reported and the caller gets a task
 * that answers {@link Scheduler.Task#cancelled() cancelled}. Timers are passed through uncounted.
 */
public final class PackScheduler implements Scheduler {

    /** The most one-shot tasks a pack may have waiting to run. */
    public static final int MAX_PENDING = 10_000;

    /** Answered when a task was never placed. */
    private static final Scheduler.Task REFUSED = new Scheduler.Task() {
        // Cancelling a refused task does nothing; there is nothing placed to stop.
        @Override
        public void cancel() {
        }

        @Override
        public boolean cancelled() {
            return true;
        }
    };

    private final Scheduler inner;
    private final Consumer<String> refusal;
    private final AtomicInteger pending = new AtomicInteger();

    /**
     * @param inner    the scheduler the work actually lands on
     * @param refusal  told about every refused task; null ignores refusals
     */
    public PackScheduler(Scheduler inner, Consumer<String> refusal) {
        if (inner == null) {
            throw new IllegalArgumentException("a pack scheduler wraps a scheduler");
        }
        this.inner = inner;
        // A null listener is replaced with one that ignores refusals, so counted never checks for
        // null.
        this.refusal = refusal == null ? message -> { } : refusal;
    }

    /** Work this pack has placed that has not yet run, been cancelled, or been retired. */
    public int pending() {
        return pending.get();
    }

    @Override
    public Task runGlobal(Runnable task) {
        // One-shot submissions all go through counted, which wraps the body so the pending slot is
        // released.
        return counted(task, null, (body, gone) -> inner.runGlobal(body));
    }

    @Override
    public Task runGlobalLater(Runnable task, long delayTicks) {
        return counted(task, null, (body, gone) -> inner.runGlobalLater(body, delayTicks));
    }

    @Override
    public Task runFor(Object entity, Runnable task) {
        return counted(task, null, (body, gone) -> inner.runFor(entity, body, gone));
    }

    @Override
    public Task runFor(Object entity, Runnable task, Runnable retired) {
        return counted(task, retired, (body, gone) -> inner.runFor(entity, body, gone));
    }

    @Override
    public Task runForLater(Object entity, Runnable task, long delayTicks) {
        return counted(task, null, (body, gone) -> inner.runForLater(entity, body, delayTicks, gone));
    }

    @Override
    public Task runForLater(Object entity, Runnable task, long delayTicks, Runnable retired) {
        return counted(task, retired, (body, gone) -> inner.runForLater(entity, body, delayTicks, gone));
    }

    @Override
    public Task runAt(Object location, Runnable task) {
        return counted(task, null, (body, gone) -> inner.runAt(location, body));
    }

    @Override
    public Task runAtLater(Object location, Runnable task, long delayTicks) {
        return counted(task, null, (body, gone) -> inner.runAtLater(location, body, delayTicks));
    }

    @Override
    public Task runAsync(Runnable task) {
        return counted(task, null, (body, gone) -> inner.runAsync(body));
    }

    /** Repeating tasks go straight to the inner scheduler and are not counted as pending. */
    @Override
    public Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        // Timers are never released by running, so counting them would hold slots for good.
        return inner.runGlobalTimer(task, delayTicks, periodTicks);
    }

    @Override
    public Task runForTimer(Object entity, Runnable task, long delayTicks, long periodTicks) {
        return inner.runForTimer(entity, task, delayTicks, periodTicks);
    }

    @Override
    public Task runForTimer(Object entity, Runnable task, long delayTicks, long periodTicks, Runnable retired) {
        return inner.runForTimer(entity, task, delayTicks, periodTicks, retired);
    }

    @Override
    public Task runAtTimer(Object location, Runnable task, long delayTicks, long periodTicks) {
        return inner.runAtTimer(location, task, delayTicks, periodTicks);
    }

    @Override
    public boolean owns(Object target) {
        return inner.owns(target);
    }

    private Task counted(Runnable task, Runnable retired, Submit submit) {
        // Increment first and undo when over the limit, so concurrent callers can never push the
        // count past MAX_PENDING.
        if (pending.incrementAndGet() > MAX_PENDING) {
            pending.decrementAndGet();
            refusal.accept("already has " + MAX_PENDING + " actions waiting to run, so a new one was dropped: "
                    + "a loop wrapped around a Delay, or around a node that acts on another thread, is the usual cause");
            return REFUSED;
        }
        // settle releases the pending slot exactly once, whether the task runs, its target retires,
        // it is cancelled, or it never gets placed
        AtomicBoolean settled = new AtomicBoolean();
        Runnable settle = () -> {
            if (settled.compareAndSet(false, true)) {
                pending.decrementAndGet();
            }
        };
        // The slot is released before the task runs, so a task that schedules more work already
        // sees the lower count.
        Runnable body = () -> {
            settle.run();
            if (task != null) {
                task.run();
            }
        };
        // Handed on with every entity task, so a retired target releases its slot too.
        Runnable gone = () -> {
            settle.run();
            if (retired != null) {
                retired.run();
            }
        };
        Task handle;
        try {
            handle = submit.to(body, gone);
        } catch (RuntimeException failure) {
            // Nothing was placed, so nothing will settle it later
            settle.run();
            throw failure;
        }
        // An inner scheduler that refused or already cancelled the task will never run it, so
        // release the slot now.
        if (handle == null || handle.cancelled()) {
            settle.run();
            return handle == null ? REFUSED : handle;
        }
        return new Task() {
            @Override
            public void cancel() {
                // Releases the slot even if the inner cancel came too late; settled makes a later
                // run leave the count alone.
                handle.cancel();
                settle.run();
            }

            @Override
            public boolean cancelled() {
                return handle.cancelled();
            }
        };
    }

    /** Hands the counted body and retired callback to the inner scheduler. */
    private interface Submit {

        Task to(Runnable body, Runnable gone);
    }
}
