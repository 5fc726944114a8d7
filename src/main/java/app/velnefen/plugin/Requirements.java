/*
 * Checks pack requirement strings against the server. Entries beginning "Minecraft " are compared
 * as dotted versions with the server version, and every other entry is tested as a plugin name
 * through the given predicate.
 */
package app.velnefen.plugin;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public final class Requirements {

    public static final String MINECRAFT = "Minecraft ";

    private Requirements() {
    }

    public static String minecraft(String version) {
        return MINECRAFT + version;
    }

    /**
     * Returns the unmet requirements in input order, without duplicates, and skips null and blank
     * entries. A version requirement is a minimum: "Minecraft 1.20" is met by server 1.20.4,
     * because compare sees 4 against a padded 0.
     */
    public static Set<String> lacking(Collection<String> requirements,
                                      Predicate<String> pluginPresent,
                                      String serverVersion) {
        Set<String> lacking = new LinkedHashSet<>();
        for (String requirement : requirements) {
            if (requirement == null || requirement.isBlank()) {
                continue;
            }
            boolean met = requirement.startsWith(MINECRAFT)
                    ? compare(serverVersion, requirement.substring(MINECRAFT.length())) >= 0
                    : pluginPresent.test(requirement);
            if (!met) {
                lacking.add(requirement);
            }
        }
        return lacking;
    }

    /**
     * Missing parts count as 0, so "1.20" equals "1.20.0"; the result is Integer.compare of the
     * first parts that differ.
     */
    public static int compare(String a, String b) {
        int[] pa = parts(a);
        int[] pb = parts(b);
        int length = Math.max(pa.length, pb.length);
        for (int i = 0; i < length; i++) {
            int x = i < pa.length ? pa[i] : 0;
            int y = i < pb.length ? pb[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Drops everything from the first dash, so "1.21-rc1" parses as [1, 21]. Pieces that are not
     * integers become 0, and null yields an empty array, which compares like all zeros.
     */
    private static int[] parts(String version) {
        if (version == null) {
            return new int[0];
        }
        String core = version.trim();
        int dash = core.indexOf('-');
        if (dash >= 0) {
            core = core.substring(0, dash);
        }
        String[] pieces = core.split("\\.");
        int[] parsed = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            try {
                parsed[i] = Integer.parseInt(pieces[i].trim());
            } catch (NumberFormatException notANumber) {
                parsed[i] = 0;
            }
        }
        return parsed;
    }
}
