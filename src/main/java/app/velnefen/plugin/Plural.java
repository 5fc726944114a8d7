/*
 * Formats a count with its noun, e.g. (1, "pack", "packs") gives "1 pack" and 0 gives "0 packs".
 */
package app.velnefen.plugin;

final class Plural {
    private Plural() {
    }

    static String of(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }
}
