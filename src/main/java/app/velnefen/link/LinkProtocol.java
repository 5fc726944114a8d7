package app.velnefen.link;

/**
 * The wire vocabulary of the downlink, shared so that both sides use the same
 * strings and codes.
 */
public final class LinkProtocol {

    /**
     * The path the downlink socket is opened on.
     */
    public static final String PATH = "/_link";

    /** Protocol version this side speaks. */
    public static final int PROTO = 1;

    public static final String HELLO = "hello";
    public static final String EVENT = "event";

    public static final String WELCOME = "welcome";
    public static final String CHANGED = "changed";
    public static final String NACK = "nack";
    public static final String BYE = "bye";

    // Socket close codes.
    public static final int CLOSE_UNAUTHORIZED = 4001;
    public static final int CLOSE_BAD_PROTOCOL = 4002;
    public static final int CLOSE_KICKED = 4003;
    public static final int CLOSE_SUSPENDED = 4004;

    /**
     * Whether a closed link is a reason to give up rather than to wait and
     * reconnect. Only {@link #CLOSE_UNAUTHORIZED} and
     * {@link #CLOSE_BAD_PROTOCOL} are permanent.
     */
    public static boolean permanent(int closeCode) {
        // Kicked and suspended closes are not permanent, so the caller keeps waiting to reconnect.
        return closeCode == CLOSE_UNAUTHORIZED || closeCode == CLOSE_BAD_PROTOCOL;
    }

    private LinkProtocol() {
    }
}
