package app.velnefen.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import paperstub.Runner;

/**
 * The stand-in server in one test's folder, with VelneFen (from the test classpath) and the AdvancedLib
 * stand-in enabled as the runner enables them, plus any plugin jar the test put in {@code plugins/}.
 * It is driven by the runner's lines (README, "Start"); every call answers with the output lines it
 * caused, joined by newlines.
 *
 * <pre>
 * try (TestServer server = new TestServer(dir)) {
 *     server.write("packs/demo/pack.json", "{\"id\": \"demo\"}");
 *     server.start();
 *     String out = server.run("join Steve op", "as Steve /velnefen list");
 * }
 * </pre>
 */
public final class TestServer implements AutoCloseable {

    private final Path root;
    /**
     * Synchronized because lines may be added from another thread (see until). since() also locks
     * the list while copying a range of it.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private boolean advancedLib = true;
    private Runner runner;

    /** A server whose folder is {@code root}; VelneFen's data folder is {@code root/plugins/VelneFen}. */
    public TestServer(Path root) {
        this.root = root;
    }

    /** Starts without the AdvancedLib stand-in, so menus are off. Call before {@link #start}. */
    public TestServer withoutAdvancedLib() {
        advancedLib = false;
        return this;
    }

    /** The server folder. */
    public Path root() {
        return root;
    }

    /** VelneFen's data folder. */
    public Path data() {
        return root.resolve("plugins").resolve("VelneFen");
    }

    /** Writes a file under the data folder (e.g. "packs/demo/pack.json", "config.yml"), folders and all. */
    public Path write(String path, String text) {
        Path file = data().resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return file;
    }

    /** Loads, enables and registers the commands of every plugin; answers what that printed. */
    public String start() {
        // Only lines added after this size count, so each call answers with just its own output.
        int from = output.size();
        runner = new Runner(root);
        runner.server().output(output::add);
        List<Path> extra = new ArrayList<>();
        // Left out after withoutAdvancedLib, which must be called before this.
        if (advancedLib) extra.add(location(me.GUSTRUY.AdvancedLib.AdvancedLib.class));
        extra.add(location(VelneFenPlugin.class));
        try {
            runner.start(extra);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return since(from);
    }

    /** Runs runner lines one after another (one tick passes after each); answers what they printed. */
    public String run(String... lines) {
        int from = output.size();
        for (String line : lines) runner.line(line);
        return since(from);
    }

    /**
     * Lets ticks pass in real time, twenty a second, until a line holding {@code text} is printed (for
     * work that finishes on another thread); answers what was printed meanwhile. Fails after ten seconds.
     */
    public String until(String text) {
        int from = output.size();
        // 200 waits of 0.05 seconds gives the ten seconds.
        for (int waited = 0; waited < 200; waited++) {
            // Checked before the first wait, so text already printed returns without passing a
            // tick.
            if (since(from).contains(text)) return since(from);
            runner.line("wait 0.05");
        }
        throw new AssertionError("no line said \"" + text + "\" within ten seconds:\n" + since(from));
    }

    /** Disables the plugins (players leave first); answers what that printed. */
    public String stop() {
        int from = output.size();
        // runner is null before start and after stop, so close after an explicit stop does nothing
        // more.
        if (runner != null) runner.stop();
        runner = null;
        return since(from);
    }

    @Override
    public void close() {
        stop();
    }

    private String since(int from) {
        synchronized (output) {
            return String.join("\n", output.subList(from, output.size()));
        }
    }

    /** The jar or classes directory a class was loaded from. */
    private static Path location(Class<?> type) {
        try {
            // Going through toURI turns escaped characters in the location URL, such as spaces,
            // back into a usable path.
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
