package app.velnefen.core.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Per-pack settings.
 */
public final class PackManifest {

    public String id;

    public String name;

    public String version;

    public String author;

    public String requiresRuntime;

    /**
     * File-format version this pack was written against. */
    public int formatVersion = 1;

    /** Ids of the packs this pack uses. */
    public List<String> uses = new ArrayList<>();

    /** Capabilities this pack declares. */
    public List<String> capabilities = new ArrayList<>();

    /**  {@code true} if the manifest declares the given capability; {@code capability} is matched untrimmed. */
    public boolean declares(String capability) {
        // The match is exact and case-sensitive. " x" does not match "x".
        return capability != null && capabilities != null && capabilities.contains(capability);
    }

    /**
     * The name when it is set and not blank, the id otherwise.
     * */
    public String displayName() {
        // The original, untrimmed name is returned when it has any non-blank character. This can
        // be null if id is unset.
        return name != null && !name.trim().isEmpty() ? name : id;
    }

    @Override
    public String toString() {
        return "PackManifest{" + id + " v" + version + ", format " + formatVersion + "}";
    }

    /** What is wrong with {@code id} as a pack id, or null when it is fine. */
    public static String idProblem(String id) {
        if (id == null || id.isEmpty()) {
            return "it is empty";
        }
        // The pattern is anchored by matches(). The first character must not be "-", and the
        // length is 1 to 64, for example "a" followed by 63 more characters.
        if (!ID.matcher(id).matches()) {
            return "only letters, digits, _ and - are allowed, at most 64, not starting with -";
        }
        // Reserved names are checked case-insensitively, so "CON" and "Com1" are rejected. Names
        // with extensions such as "con.txt" already fail the pattern, because "." is not allowed.
        if (RESERVED.contains(id.toLowerCase(Locale.ROOT))) {
            return "\"" + id + "\" is a device name on Windows";
        }
        return null;
    }

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_-]{0,63}");

    private static final Set<String> RESERVED = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");
}
