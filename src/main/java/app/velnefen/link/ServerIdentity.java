package app.velnefen.link;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

/**
 * What this server calls itself, and the stable reference it offers for pairing.
 * The id is a random string generated once and held in the data folder: it names
 * nothing about the server and identifies this install. A fresh folder looks like
 * a new server.
 */
public record ServerIdentity(String id, String name) {
    public static final String FILE = "server-id";

    /** Longest display name kept. */
    public static final int MAX_NAME = 48;

    /**
     * The stored reference, creating it the first time this folder is seen. A
     * folder that cannot hold one still gets one for this run rather than no
     * identity at all.
     */
    public static String identify(Path dataFolder) {
        Path file = dataFolder.resolve(FILE);
        try {
            if (Files.isRegularFile(file)) {
                // The file may have been edited by hand, so its content is checked first.
                String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (isPlausible(stored)) {
                    return stored;
                }
            }
        } catch (IOException | RuntimeException broken) {
            // Fall through and mint a new id.
        }
        // Reached when the file is missing, unreadable or fails the check; a bad file is
        // overwritten.
        String minted = UUID.randomUUID().toString();
        try {
            Files.createDirectories(dataFolder);
            // A failed write leaves a new id on every run, so the panel would see a different
            // server each time.
            Files.writeString(file, minted + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Best effort. An unpersisted id is still a usable id for this run.
        }
        return minted;
    }

    /** Accepts a non-empty id of at most 128 printable ASCII characters without spaces. */
    private static boolean isPlausible(String id) {
        if (id.isEmpty() || id.length() > 128) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // '!' through '~' is the printable ASCII range with space excluded.
            if (c < '!' || c > '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * The display name: the MOTD stripped of colour codes and collapsed
     * whitespace, or the version if that leaves nothing.
     */
    public static String describe(String motd, String version) {
        // Removes both § and & colour and format codes, e.g. "&aMy §lServer" becomes "My Server".
        String stripped = motd == null ? "" : motd.replaceAll("(?i)[§&][0-9a-fk-or]", "");
        stripped = stripped.replaceAll("\\s+", " ").trim();
        if (stripped.length() > MAX_NAME) {
            // Trimmed again so a cut at a word boundary leaves no trailing space.
            stripped = stripped.substring(0, MAX_NAME).trim();
        }
        if (!stripped.isEmpty()) {
            return stripped;
        }

        String fallback = version == null ? "" : version.trim();
        return fallback.isEmpty() ? "Minecraft server" : trimTo(fallback, MAX_NAME);
    }

    private static String trimTo(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max).trim();
    }

    public static ServerIdentity of(Path dataFolder, String motd, String version) {
        return new ServerIdentity(identify(dataFolder), describe(motd, version));
    }

    /** The first eight characters, for a single log line that wants to be readable at a glance. */
    public String shortId() {
        // Ids of eight characters or fewer come back unchanged, including their case; only longer
        // ones are lowercased.
        return id.length() <= 8 ? id : id.substring(0, 8).toLowerCase(Locale.ROOT);
    }
}
