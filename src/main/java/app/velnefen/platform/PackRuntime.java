package app.velnefen.platform;

import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.graph.Services;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * The runtime one pack is handed. Its scheduler is wrapped in a {@link PackScheduler}, so the pack's
 * pending work is bounded; its log lines are rate-limited per window, and a stack trace with the same
 * signature prints at most once a minute.
 */
public final class PackRuntime implements app.velnefen.core.graph.Runtime {

    /** Spawns this runtime allows per game tick. */
    public static final int MAX_SPAWNS_PER_TICK = 200;

    /** A {@code warnEvery} prints at most once per this interval for each key. */
    private static final long WARN_EVERY_MILLIS = 60_000L;

    /** At most this many lines print per log window. */
    public static final int LOG_LINES_PER_WINDOW = 20;
    /**
     * Length of one log window; together with LOG_LINES_PER_WINDOW this allows 20 lines per 10
     * seconds.
     */
    public static final long LOG_WINDOW_MILLIS = 10_000L;

    /** A stack trace with the same signature prints at most once per this interval. */
    private static final long TRACE_EVERY_MILLIS = 60_000L;
    /**
     * Once this many trace signatures are held, the memory is cleared all at once instead of
     * evicting old ones.
     */
    private static final int TRACES_REMEMBERED = 256;

    private final String owner;
    private final String prefix;
    private final Scheduler scheduler;
    private final Services services;
    private final Logger log;
    private volatile boolean retired;
    /** When each warnEvery key last printed. */
    private final Map<String, Long> warned = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE never equals a real tick, so the first call always starts a fresh count.
     */
    private long spawnTick = Long.MIN_VALUE;
    private int spawnedThisTick;

    /** The log budget's state. */
    private long logWindow = Long.MIN_VALUE;
    private int linesInWindow;
    private int dropped;

    /** What has already printed its trace, by signature, and when. */
    private final Map<String, Long> traced = new ConcurrentHashMap<>();

    /** admit(): print nothing. */
    private static final int SILENT = -1;
    /** admit(): this line fills the window. */
    private static final int LAST = -2;

    /**
     * @param owner     the pack this runtime belongs to, named on every line it prints; null or empty reads as "?"
     * @param scheduler the scheduler to wrap for this pack
     * @param services  the services this pack was granted
     * @param log       what the pack's lines print into; null falls back to the shared "VelneFen" logger
     */
    public PackRuntime(String owner, Scheduler scheduler, Services services, Logger log) {
        // Both are required; owner and log have fallbacks instead.
        if (scheduler == null || services == null) {
            throw new IllegalArgumentException("a runtime needs a scheduler and services");
        }
        String who = owner == null || owner.isEmpty() ? "?" : owner;
        this.owner = who;
        this.prefix = "[" + who + "]";
        this.services = services;
        this.log = log == null ? Logger.getLogger("VelneFen") : log;
        // Refusals from the pending ceiling are reported through the rate-limited warn
        this.scheduler = new PackScheduler(scheduler, message -> warnEvery("pending", message));
    }

    /** Logs a warning at most once per minute for this {@code key}. */
    public void warnEvery(String key, String message) {
        long now = System.currentTimeMillis();
        Long last = warned.get(key);
        // A key seen within the last 60 seconds is suppressed; its time is not refreshed, so the
        // next print comes a full minute after the last one that printed.
        if (last != null && now - last < WARN_EVERY_MILLIS) {
            return;
        }
        warned.put(key, now);
        log("warn", message);
    }

    /**
     * How many of {@code wanted} spawns may still be placed this tick, out of {@link #MAX_SPAWNS_PER_TICK}.
     * A new game tick resets the count.
     */
    public synchronized int spawnAllowance(int wanted) {
        long tick = currentTick();
        if (tick != spawnTick) {
            spawnTick = tick;
            spawnedThisTick = 0;
        }
        // Never negative and never above what remains; for example, with 180 used this tick,
        // asking for 50 allows 20.
        int allowed = Math.max(0, Math.min(wanted, MAX_SPAWNS_PER_TICK - spawnedThisTick));
        spawnedThisTick += allowed;
        return allowed;
    }

    /**
     * Ticks identify which game tick the spawn count belongs to; only a change of value matters.
     */
    private static long currentTick() {
        try {
            return Bukkit.getCurrentTick();
        } catch (Throwable noServer) {
            // Without a server, count 50 ms steps as ticks
            return System.nanoTime() / 50_000_000L;
        }
    }

    @Override
    public Scheduler scheduler() {
        return scheduler;
    }

    @Override
    public Services services() {
        return services;
    }

    @Override
    public void log(String level, String message) {
        log(level, message, null);
    }

    @Override
    public void log(String level, String message, Throwable error) {
        // Unknown or null level names log at INFO.
        Level at = levelOf(level);
        // Lines the logger would not print do not spend the budget
        if (!log.isLoggable(at)) {
            return;
        }
        int admitted = admit();
        if (admitted == SILENT) {
            return; // over budget: counted, not printed
        }
        // The report on the previous window's dropped lines comes before this line, and only the
        // first line of a new window carries it.
        if (admitted > 0) {
            log.log(Level.WARNING, prefix + " " + admitted + " more line" + (admitted == 1 ? "" : "s") +
                " from this pack were not printed: the ones before them say what is wrong");
        }
        if (error == null) {
            log.log(at, prefix + " " + message);
        } else if (firstTrace(error)) {
            log.log(at, prefix + " " + message, error);
        } else {
            // Same fault seen recently: keep the message, skip the stack trace
            log.log(at, prefix + " " + message + " (" + error + ", stack trace printed earlier)");
        }
        // Printed after the twentieth line, so the notice itself is not counted against the
        // budget.
        if (admitted == LAST) {
            log.log(Level.WARNING, prefix + " this pack is printing more than " + LOG_LINES_PER_WINDOW
                + " lines in " + (LOG_WINDOW_MILLIS / 1000) + " seconds: the rest are counted, "
                + "not printed, until the window ends");
        }
    }

    /**
     * Whether this line may print: {@code SILENT} means no, {@code LAST} means this line fills the window,
     * and anything else is the number of lines the previous window dropped, to be reported first.
     */
    private synchronized int admit() {
        long now = System.currentTimeMillis();
        int heldBack = 0;
        // A window opens on the first line after the previous one has lasted 10 seconds; it is not
        // aligned to a clock.
        if (logWindow == Long.MIN_VALUE || now - logWindow >= LOG_WINDOW_MILLIS) {
            heldBack = dropped;
            logWindow = now;
            linesInWindow = 0;
            dropped = 0;
        }
        if (linesInWindow >= LOG_LINES_PER_WINDOW) {
            dropped++;
            return SILENT;
        }
        linesInWindow++;
        // announce the full window, unless this line already reports dropped lines
        if (linesInWindow == LOG_LINES_PER_WINDOW && heldBack == 0) {
            return LAST;
        }
        return heldBack;
    }

    /**
     * Whether {@code error} gets its stack trace printed: once a minute per signature, remembering at most
     * {@link #TRACES_REMEMBERED} signatures before the memory is cleared.
     */
    private boolean firstTrace(Throwable error) {
        long now = System.currentTimeMillis();
        String key = signature(error);
        Long last = traced.get(key);
        if (last != null && now - last < TRACE_EVERY_MILLIS) {
            return false;
        }
        // Clearing drops every remembered signature, so traces seen recently may print again right
        // away.
        if (traced.size() >= TRACES_REMEMBERED) {
            traced.clear();
        }
        traced.put(key, now);
        return true;
    }

    /** Type, message, and top frame: enough to tell two faults apart. */
    private static String signature(Throwable error) {
        StackTraceElement[] frames = error.getStackTrace();
        // Two faults of the same type and message thrown from different places print separate
        // traces.
        return error.getClass().getName() + "|" + error.getMessage() + "|"
            + (frames.length == 0 ? "" : frames[0].toString());
    }

    @Override
    public boolean live() {
        return !retired;
    }

    /** Retires the runtime; {@link #live()} answers false from then on. */
    public void retire() {
        retired = true;
    }

    /** The pack this runtime belongs to. */
    @Override
    public String packId() {
        return owner;
    }

    private static Level levelOf(String level) {
        if (level == null) {
            return Level.INFO;
        }
        return switch (level.toLowerCase(Locale.ROOT)) {
            case "warn", "warning" -> Level.WARNING;
            case "error", "severe" -> Level.SEVERE;
            case "debug", "trace" -> Level.FINE;
            default -> Level.INFO;
        };
    }
}
