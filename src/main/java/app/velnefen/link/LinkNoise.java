package app.velnefen.link;

/**
 * Turns a sustained string of failures into one line every so often, rather
 * than one line per failure.
 *
 * <p>The state is a single last-report time and a count of failures swallowed
 * since.</p>
 */
public final class LinkNoise {

    /** Returned instead of a count when this failure should not be written. */
    public static final int QUIET = -1;

    private final long repeatMs;

    private long saidAt;
    private boolean ever;
    private boolean announced;
    private int swallowed;

    public LinkNoise(long repeatMs) {
        this.repeatMs = repeatMs;
    }

    /**
     * Records one failure at {@code now}.
     *
     * @return how many failures went unreported since the last line, or
     *     {@link #QUIET} when the caller should swallow this one too
     */
    public synchronized int fault(long now) {
        // Before the first fault saidAt means nothing, so ever gates the window. Within repeatMs
        // of the last report, the fault is only counted.
        if (ever && now - saidAt < repeatMs) {
            swallowed++;
            return QUIET;
        }
        int silent = swallowed;
        swallowed = 0;
        saidAt = now;
        ever = true;
        announced = true;
        // For example, with a 60000 ms interval, faults at 0, 10 s and 20 s, then one at 61 s,
        // return 0, QUIET, QUIET and 2.
        return silent;
    }

    /**
     * Whether there is a streak to announce the end of, clearing it if so.
     */
    public synchronized boolean recovery() {
        // Stays true after a report until the first recovery(), so a streak is announced as ended
        // exactly once.
        if (!announced) {
            return false;
        }
        announced = false;
        return true;
    }

    /** The interval between reports in whole minutes, at least one. */
    public long repeatMinutes() {
        // Intervals below one minute still report as 1.
        return Math.max(1L, repeatMs / 60_000L);
    }
}
