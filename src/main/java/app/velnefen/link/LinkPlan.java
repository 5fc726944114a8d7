package app.velnefen.link;

import java.util.List;
import java.util.Locale;

/**
 * The decision of what entry goes on the panel for a project: which alias it
 * carries there, and whether that is an existing entry being updated or a new
 * one.
 *
 * <p>An existing entry is matched by {@code projectId} first. The alias only
 * needs disambiguating when there is no match to update, and is sanitised
 * because it names a file.</p>
 */
public record LinkPlan(String alias, int index) {

    /** Highest numeric suffix tried when an alias is taken. */
    private static final int MAX_TRIES = 50;

    /** The slice of a linked entry this decision needs. */
    public record Entry(String id, String alias) {
    }

    public boolean update() {
        return index >= 0;
    }

    /**
     * @param existing the entries the panel currently holds
     * @param projectId the id being planned for
     * @param desired the requested alias
     */
    public static LinkPlan compute(List<Entry> existing, String projectId, String desired) {
        for (int i = 0; i < existing.size(); i++) {
            // A matching project id reuses that entry's alias as it stands, without sanitising it
            // or checking clashes.
            if (existing.get(i).id().equals(projectId)) {
                return new LinkPlan(existing.get(i).alias(), i);
            }
        }
        String base = sanitize(desired, projectId);
        String alias = base;
        // Tries base-2 up to base-50 and stops at the first free one. If all are taken, the last
        // candidate is returned even though it is taken.
        for (int n = 2; n <= MAX_TRIES && taken(existing, alias); n++) {
            alias = trim(base, suffixRoom(n)) + "-" + n;
        }
        return new LinkPlan(alias, -1);
    }

    /**
     * Reduces whatever was typed to lowercase letters, digits, {@code -} and
     * {@code _}, at most 48 characters, falling back to a name derived from
     * the project id when nothing is left.
     */
    public static String sanitize(String desired, String projectId) {
        String source = desired == null ? "" : desired.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            boolean keep = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            // Every other character, including uppercase outside ASCII and spaces, becomes a dash
            // rather than being dropped.
            out.append(keep ? c : '-');
        }
        // Strip punctuation from both ends.
        while (out.length() > 0 && !Character.isLetterOrDigit(out.charAt(0))) {
            out.deleteCharAt(0);
        }
        while (out.length() > 0 && !Character.isLetterOrDigit(out.charAt(out.length() - 1))) {
            out.deleteCharAt(out.length() - 1);
        }
        String text = trim(out.toString(), LinkSettings.MAX_ALIAS);
        if (text.isEmpty()) {
            // If the id has no ASCII letters or digits, the result is "project-" followed by
            // nothing, which trim then cuts to "project".
            String id = projectId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            text = "project-" + trim(id, 8);
        }
        return text;
    }

    private static boolean taken(List<Entry> existing, String alias) {
        for (Entry e : existing) {
            // Matching ignores case, while sanitize only produces lowercase.
            if (e.alias().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    /** Room left for the base so that base, dash and suffix fit in 48 characters. */
    private static int suffixRoom(int attempt) {
        // For example, attempt 7 leaves 46 for the base, so 46 + "-" + "7" makes 48.
        return Math.max(1, 47 - String.valueOf(attempt).length());
    }

    private static String trim(String value, int max) {
        String out = value.length() <= max ? value : value.substring(0, max);
        // Also strips trailing non-alphanumerics, so a cut never leaves a dangling dash before the
        // suffix.
        while (out.length() > 0 && !Character.isLetterOrDigit(out.charAt(out.length() - 1))) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
