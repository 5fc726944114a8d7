/*
 * Strips the read, write and execute permissions for others from a regular file on a POSIX file
 * system, leaving the owner and group bits as they were.
 */
package app.velnefen.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

public final class SecretFile {

    private static final Set<PosixFilePermission> OTHERS = EnumSet.of(
            PosixFilePermission.OTHERS_READ,
            PosixFilePermission.OTHERS_WRITE,
            PosixFilePermission.OTHERS_EXECUTE);

    private SecretFile() {
    }

    /**
     * Returns true only when the permissions were actually changed. It returns false without
     * writing when there is no POSIX view, the path is not a regular file, no bit for others was
     * set, or reading or writing the attributes fails.
     */
    public static boolean closeToOthers(Path file) {
        try {
            PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class);
            if (view == null || !Files.isRegularFile(file)) {
                return false;
            }
            Set<PosixFilePermission> permissions = view.readAttributes().permissions();
            if (!permissions.removeAll(OTHERS)) {
                return false;
            }
            view.setPermissions(permissions);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException refused) {
            return false;
        }
    }
}
