package app.velnefen.core.ui;

import java.util.Locale;

/**
 * What an element does when something clicks it.
 *
 * <p>Parsed leniently: an unrecognised value becomes {@link #NONE} rather than
 * an error.</p>
 */
public record GuiBuiltin(Kind kind, String argument) {

    public enum Kind {
        NONE,
        /** Advance to the next page. */
        NEXT_PAGE,
        /** Step back to the previous page. */
        PREV_PAGE,
        /** Jump to the page in the argument. */
        GO_PAGE,
        /** Close the inventory. */
        CLOSE,
        /** Open the GUI named in the argument. */
        OPEN
    }

    public static final GuiBuiltin NONE = new GuiBuiltin(Kind.NONE, "");

    /**
     * An existing GuiBuiltin passes through unchanged; any other object is parsed from its string
     * form.
     */
    public static GuiBuiltin of(Object value) {
        if (value == null) {
            return NONE;
        }
        if (value instanceof GuiBuiltin b) {
            return b;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return NONE;
        }
        // The alias match uses the lowercased text, but a GO_PAGE or OPEN argument keeps the
        // original case from the trimmed text.
        String lower = text.toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "next", "next-page", "next_page" -> new GuiBuiltin(Kind.NEXT_PAGE, "");
            case "prev", "prev-page", "prev_page", "previous-page" -> new GuiBuiltin(Kind.PREV_PAGE, "");
            case "close" -> new GuiBuiltin(Kind.CLOSE, "");
            default -> {
                int colon = text.indexOf(':');
                // A colon at position 0 gives no head, so ":x" falls through to NONE.
                if (colon > 0) {
                    String head = lower.substring(0, colon).trim();
                    String tail = text.substring(colon + 1).trim();
                    if ("page".equals(head)) {
                        try {
                            int p = Integer.parseInt(tail);
                            // A page below 1 is refused here, so a GO_PAGE built by this method
                            // always carries a page of 1 or more.
                            yield p >= 1 ? new GuiBuiltin(Kind.GO_PAGE, Integer.toString(p)) : NONE;
                        } catch (NumberFormatException e) {
                            yield NONE;
                        }
                    }
                    if ("open".equals(head) && !tail.isEmpty()) {
                        yield new GuiBuiltin(Kind.OPEN, tail);
                    }
                }
                yield NONE;
            }
        };
    }

    public boolean present() {
        return kind != Kind.NONE;
    }

    public boolean turnsPage() {
        return kind == Kind.NEXT_PAGE || kind == Kind.PREV_PAGE || kind == Kind.GO_PAGE;
    }

    /**
     * Returns 0 for any other kind, or when a directly constructed argument is not a number; 0 is
     * never a valid page.
     */
    public int targetPage() {
        if (kind != Kind.GO_PAGE) {
            return 0;
        }
        try {
            return Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
