package app.velnefen.plugin;

import app.velnefen.core.pack.PackManifest;

import java.nio.file.Path;

/**
 * Builds the paths of files that belong to a pack, refusing any pack id that
 * would not give a file directly inside the given directory.
 */
final class PackFiles {

    private PackFiles() {
    }

    /**
     * The file a pack keeps under {@code suffix} in {@code directory}, or an
     * {@link IllegalArgumentException} when the id is invalid or the resolved
     * path would not sit directly inside {@code directory}.
     */
    static Path of(Path directory, String packId, String suffix) {
        // An invalid id is refused before any path is built, so resolving never sees it.
        String problem = PackManifest.idProblem(packId);
        if (problem != null) {
            throw new IllegalArgumentException("no file for pack \"" + packId + "\": " + problem);
        }
        // Both paths are made absolute and normalized, so the parent comparison cannot be fooled
        // by "..", "." or a relative directory.
        Path base = directory.toAbsolutePath().normalize();
        Path file = base.resolve(packId + suffix).normalize();
        // The parent must equal the base exactly, which rules out ids that climb out of the
        // directory and ids that reach into a subfolder.
        if (!base.equals(file.getParent())) {
            throw new IllegalArgumentException("no file for pack \"" + packId + "\": " + file
                    + " is not directly inside " + base);
        }
        return file;
    }
}
