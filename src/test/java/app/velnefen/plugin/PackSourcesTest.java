/*
 * Checks that packs load from three sources. The first is a folder under packs/. The second is a
 * .zip in packs/ whose entries sit under a folder named for the pack. The third is a pack.json
 * plus content at the root of another plugin's jar. The zip helper writes archives from text or
 * bytes, and carrier compiles an empty JavaPlugin subclass with the system Java compiler, then
 * zips it with its plugin.yml.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: packs as a folder, as a .zip in packs/, and carried inside another plugin's jar. */
class PackSourcesTest {

    @TempDir
    Path dir;

    @Test
    void loadsAFolderAZipAndAPackCarriedByAnotherPlugin() throws Exception {
        try (TestServer server = new TestServer(dir.resolve("server"))) {
            server.write("packs/alpha/pack.json", manifest("alpha"));
            server.write("packs/alpha/content/commands/alpha.json", AdminCommandTest.HELLO);
            zip(server.data().resolve("packs/beta.zip"), Map.of("beta/pack.json", manifest("beta"),
                    "beta/content/commands/beta.json", AdminCommandTest.HELLO));
            // The carrier jar goes under root() in plugins, not under data(), and its pack files
            // sit at the jar root.
            carrier(server.root().resolve("plugins/Carrier.jar"), Map.of("pack.json", manifest("gamma"),
                    "content/commands/gamma.json", AdminCommandTest.HELLO));
            server.start();
            String out = server.run("velnefen list", "join Steve", "as Steve /alpha", "as Steve /beta", "as Steve /gamma");
            // Each pack shows v? for no version; file or plugin names where it came from.
            assertTrue(out.contains("""
                    [console] message: 3 packs loaded:
                    [console] message:  - alpha v? (file) 1 entity
                    [console] message:  - beta v? (file) 1 entity
                    [console] message:  - gamma v? (plugin) 1 entity"""), out);
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of Hello! lines, one per command.
            assertEquals(3, out.split("\\[Steve\\] message: Hello!", -1).length - 1, out);
        }
    }

    private static String manifest(String id) {
        return "{\"id\": \"" + id + "\", \"formatVersion\": 1}";
    }

    /** Writes an archive of the given files, text or bytes. */
    private static void zip(Path zip, Map<String, ?> files) throws IOException {
        // Files.createDirectories returns the parent folder it made, and the archive name is
        // joined onto it.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Files.createDirectories(zip.getParent()).resolve(zip.getFileName())))) {
            for (Map.Entry<String, ?> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                // A byte[] value, such as a class file, is written as it is; any other value is
                // written as its UTF-8 text.
                out.write(file.getValue() instanceof byte[] bytes ? bytes : file.getValue().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A plugin jar named Carrier: a one-line JavaPlugin compiled here, its plugin.yml and the given resources. */
    private void carrier(Path jar, Map<String, String> resources) throws Exception {
        Path source = Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("Carrier.java"),
                "package carrier; public class Carrier extends org.bukkit.plugin.java.JavaPlugin {}");
        // The classpath for compiling is the jar or folder that JavaPlugin was loaded from.
        String api = Path.of(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The compiler returns 0 on success and writes carrier/Carrier.class under dir, which is
        // read back below.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", dir.toString(), source.toString()));
        // Copying into a map of Object lets the class bytes sit beside the text resources.
        Map<String, Object> files = new HashMap<>(resources);
        files.put("carrier/Carrier.class", Files.readAllBytes(dir.resolve("carrier/Carrier.class")));
        files.put("plugin.yml", "name: Carrier\nmain: carrier.Carrier\nversion: 1.0\n");
        zip(jar, files);
    }
}
