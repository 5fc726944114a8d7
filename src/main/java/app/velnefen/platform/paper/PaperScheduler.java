/*
 * Routes each piece of work to the thread that owns its target: the global tick thread, an
 * entity's region, a location's region, or the async scheduler. Paper's region-aware schedulers
 * are used on both Paper and Folia. Targets of the wrong type are logged and sent to the global
 * scheduler, and null targets go there without a log. Immediate requests run inline through now
 * when the current thread already owns the target; everything else goes through submit, which
 * turns a null handle or a failure to schedule into a cancelled Handle. guard wraps every task so
 * that a thrown error is logged. anchored and onEntity make entity work run its retired callback
 * instead when the entity is gone.
 */
package app.velnefen.platform.paper;

import app.velnefen.core.graph.Scheduler;
import app.velnefen.platform.McValues;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The Paper and Folia scheduler: every piece of work runs on the thread that owns what it touches,
 * and entity work follows the entity across regions.
 *
 * <p>Folia is detected once, by its marker class; ownership checks use the region checks on Folia
 * and the primary thread on Paper.
 */
public final class PaperScheduler implements Scheduler {

  /** Present only on Folia, whose regionized server replaces the single global tick thread. */
  private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

  /**
   * Evaluated once, when the class loads.
   */
  private static final boolean FOLIA = detectFolia();

  private final Plugin plugin;
  private final Logger log;

  public PaperScheduler(Plugin plugin) {
    if (plugin == null) throw new IllegalArgumentException("plugin must not be null");
    this.plugin = plugin;
    this.log = plugin.getLogger();
  }

  /** Whether this server schedules per region. */
  public static boolean isFolia() {
    return FOLIA;
  }

  private static boolean detectFolia() {
    try {
      Class.forName(FOLIA_MARKER);
      return true;
    } catch (ClassNotFoundException absent) {
      return false;
    }
  }

  // --- global work -----------------------------------------------------------------------

  @Override
  public Task runGlobal(Runnable task) {
    // Only the immediate variant runs inline; the delayed and timer variants are always scheduled,
    // even from the global thread.
    if (onGlobalThread()) return now(task);
    return submit(() -> Bukkit.getGlobalRegionScheduler().run(plugin, body(task)));
  }

  @Override
  public Task runGlobalLater(Runnable task, long delayTicks) {
    // The delay and period pass through ticks, so 0 becomes 1 tick.
    return submit(
        () -> Bukkit.getGlobalRegionScheduler().runDelayed(plugin, body(task), ticks(delayTicks)));
  }

  @Override
  public Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
    return submit(
        () ->
            Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(
                    plugin, body(task), ticks(delayTicks), ticks(periodTicks)));
  }

  // --- work pinned to an entity ----------------------------------------------------------

  @Override
  public Task runFor(Object entity, Runnable task) {
    // With no retired callback, nothing runs if the entity is gone.
    return runFor(entity, task, null);
  }

  @Override
  public Task runFor(Object entity, Runnable task, Runnable retired) {
    Entity target = entityOf(entity, "runFor");
    if (target == null) return runGlobal(task);
    // On the owning thread the decision is made now: the task if the entity is present, otherwise
    // retired, and nothing at all when retired is null. Either way the result is the spent DONE
    // handle.
    if (owns(target)) return now(present(target) ? task : retired);
    // guard(retired) is handed to the entity scheduler for removal before the run, while anchored
    // rechecks presence at run time. Together they make retired the outcome whichever way the
    // entity disappears.
    return onEntity(
        target, retired, () -> target.getScheduler().run(plugin, anchored(target, task, retired), guard(retired)));
  }

  @Override
  public Task runForLater(Object entity, Runnable task, long delayTicks) {
    return runForLater(entity, task, delayTicks, null);
  }

  @Override
  public Task runForLater(Object entity, Runnable task, long delayTicks, Runnable retired) {
    Entity target = entityOf(entity, "runForLater");
    // Delayed entity work is always scheduled, even when this thread owns the entity.
    if (target == null) return runGlobalLater(task, delayTicks);
    return onEntity(
        target,
        retired,
        () ->
            target
                .getScheduler()
                .runDelayed(
                    plugin,
                    anchored(target, task, retired),
                    guard(retired),
                    ticks(delayTicks)));
  }

  @Override
  public Task runForTimer(Object entity, Runnable task, long delayTicks, long periodTicks) {
    return runForTimer(entity, task, delayTicks, periodTicks, null);
  }

  @Override
  public Task runForTimer(
      Object entity, Runnable task, long delayTicks, long periodTicks, Runnable retired) {
    Entity target = entityOf(entity, "runForTimer");
    if (target == null) return runGlobalTimer(task, delayTicks, periodTicks);
    return onEntity(
        target,
        retired,
        () ->
            target
                .getScheduler()
                .runAtFixedRate(
                    plugin,
                    anchored(target, task, retired),
                    guard(retired),
                    ticks(delayTicks),
                    ticks(periodTicks)));
  }

  // --- work pinned to a location ---------------------------------------------------------

  @Override
  public Task runAt(Object location, Runnable task) {
    Location target = locationOf(location, "runAt");
    if (target == null) return runGlobal(task);
    // An entity passed here was already turned into its current location by locationOf.
    if (owns(target)) return now(task);
    return submit(() -> Bukkit.getRegionScheduler().run(plugin, target, body(task)));
  }

  @Override
  public Task runAtLater(Object location, Runnable task, long delayTicks) {
    Location target = locationOf(location, "runAtLater");
    if (target == null) return runGlobalLater(task, delayTicks);
    // Delayed location work is always scheduled, even on the owning thread.
    return submit(
        () ->
            Bukkit.getRegionScheduler()
                .runDelayed(plugin, target, body(task), ticks(delayTicks)));
  }

  @Override
  public Task runAtTimer(Object location, Runnable task, long delayTicks, long periodTicks) {
    Location target = locationOf(location, "runAtTimer");
    if (target == null) return runGlobalTimer(task, delayTicks, periodTicks);
    return submit(
        () ->
            Bukkit.getRegionScheduler()
                .runAtFixedRate(
                    plugin, target, body(task), ticks(delayTicks), ticks(periodTicks)));
  }

  // --- async -----------------------------------------------------------------------------

  @Override
  public Task runAsync(Runnable task) {
    // Async work has no owner to check, so it is always submitted.
    return submit(() -> Bukkit.getAsyncScheduler().runNow(plugin, body(task)));
  }

  // --- threading -------------------------------------------------------------------------

  @Override
  public boolean owns(Object target) {
    // Any other value, including null, is judged by whether this is the global thread.
    if (target instanceof Entity entity) return owns(entity);
    if (target instanceof Location location) return owns(location);
    return onGlobalThread();
  }

  // --- internals -------------------------------------------------------------------------

  private static long ticks(long value) {
    // Raises any delay or period below 1 to 1 tick, so a delay of 0 or -5 still waits one tick.
    return Math.max(1, value);
  }

  private static boolean onGlobalThread() {
    // Without Folia the primary thread is the only tick thread, so it owns everything.
    return FOLIA ? Bukkit.isGlobalTickThread() : Bukkit.isPrimaryThread();
  }

  private static boolean owns(Entity entity) {
    return FOLIA ? Bukkit.isOwnedByCurrentRegion(entity) : Bukkit.isPrimaryThread();
  }

  private static boolean owns(Location location) {
    return FOLIA ? Bukkit.isOwnedByCurrentRegion(location) : Bukkit.isPrimaryThread();
  }

  /** Whether the entity is still there, as McValues judges it. */
  private static boolean present(Entity entity) {
    return McValues.entity(entity) != null;
  }

  /** The entity-bound work itself, skipped if the entity went away before it ran. */
  private Consumer<ScheduledTask> anchored(Entity entity, Runnable task, Runnable retired) {
    // Presence is checked when the work actually runs, not when it is scheduled. A null task
    // simply does nothing.
    return body(
        () -> {
          if (!present(entity)) {
            if (retired != null) retired.run();
            return;
          }
          if (task != null) task.run();
        });
  }

  /** Work already on the right thread: run inline and hand back a spent handle. */
  private Task now(Runnable task) {
    // A null task runs nothing but still yields DONE.
    Runnable safe = guard(task);
    if (safe != null) safe.run();
    // DONE is built without a handle, just like CANCELLED, so cancelled() on it reports true.
    return Handle.DONE;
  }

  private Consumer<ScheduledTask> body(Runnable task) {
    // The wrapping is done once, outside the lambda, so a timer reuses one wrapper on every run;
    // the ScheduledTask argument is ignored.
    Runnable safe = guard(task);
    return handle -> {
      if (safe != null) safe.run();
    };
  }

  /** Wraps work so a thrown error is logged instead of propagating. */
  private Runnable guard(Runnable task) {
    // Null stays null, so an optional retired callback can be passed through unchanged.
    if (task == null) return null;
    return () -> {
      try {
        task.run();
      } catch (Throwable error) {
        log.warning("scheduled work failed: " + error);
      }
    };
  }

  private Entity entityOf(Object value, String where) {
    if (value instanceof Entity entity) return entity;
    // A null value falls back silently; only a value of the wrong type is logged.
    if (value != null) {
      log.warning(
          where
              + " was given "
              + value.getClass().getName()
              + " instead of an entity, running globally instead");
    }
    return null;
  }

  private Location locationOf(Object value, String where) {
    if (value instanceof Location location) return location;
    // An entity is fixed to where it stands now, so later work runs in that spot's region even if
    // the entity moves.
    if (value instanceof Entity entity) return entity.getLocation();
    if (value != null) {
      log.warning(
          where
              + " was given "
              + value.getClass().getName()
              + " instead of a location, running globally instead");
    }
    return null;
  }

  /**
   * Schedule entity work, running the rejection callback now if the entity is already gone. A
   * retired entity yields no scheduled handle, so a cancelled handle plus an absent entity means
   * {@code retired} runs here.
   */
  private Task onEntity(Entity entity, Runnable retired, Supplier<ScheduledTask> call) {
    Task task = submit(call);
    // Compared by identity with CANCELLED, which submit returns for a null handle or a failure. If
    // the entity is still present, the cancelled handle is returned and retired does not run.
    if (task == Handle.CANCELLED && !present(entity)) return now(retired);
    return task;
  }

  private Task submit(Supplier<ScheduledTask> call) {
    try {
      ScheduledTask handle = call.get();
      // A null handle from the scheduler maps to the shared CANCELLED.
      return handle == null ? Handle.CANCELLED : new Handle(handle);
    } catch (Throwable error) {
      // Scheduling failed, so the work is reported as cancelled.
      log.warning("could not schedule: " + error);
      return Handle.CANCELLED;
    }
  }

  /** One scheduled unit of work. */
  private static final class Handle implements Task {
    /**
     * Both shared handles have no scheduled task, so they start out cancelled and cancel() on them
     * only sets the flag.
     */
    static final Handle CANCELLED = new Handle(null);
    static final Handle DONE = new Handle(null);

    private final ScheduledTask handle;
    /**
     * Volatile, so a cancel made on one thread is seen by cancelled() on another.
     */
    private volatile boolean cancelled;

    Handle(ScheduledTask handle) {
      this.handle = handle;
      this.cancelled = handle == null;
    }

    @Override
    public void cancel() {
      cancelled = true;
      // Cancelling also stops the server-side task when there is one.
      if (handle != null) handle.cancel();
    }

    @Override
    public boolean cancelled() {
      // Also reports a task cancelled by the server itself, not just through this handle.
      return cancelled || (handle != null && handle.isCancelled());
    }
  }
}
