/*
 * Starts TestServer with a minimal pack and checks the enable log, the vocabulary count, the
 * loaded pack and the folders the plugin creates. A second test runs a join system that stores
 * state, and checks that the state reaches data/demo.json only when the server stops.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 22: the plugin enables on the server with its folders and packs, and its disable saves the state. */
class EnableTest {

    @TempDir
    Path dir;

    @Test
    void enablesWithItsFoldersVocabularyAndPack() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/demo/pack.json", "{\"id\": \"demo\", \"formatVersion\": 1}");
            server.write("packs/demo/content/commands/hello.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command"}]}""");
            String out = server.start();
            assertTrue(out.contains("Enabling VelneFen"), out);
            // The vocabulary count is exact, so adding or removing a node type changes this
            // expectation.
            assertTrue(out.contains("node vocabulary: 194 types, 194 described"), out);
            // Nothing in the start log mentions a pin table.
            assertFalse(out.contains("pin table"), out);
            assertTrue(out.contains("loaded 1 pack, 1 entity"), out);
            assertTrue(Files.isRegularFile(server.data().resolve("config.yml")));
            assertTrue(Files.isDirectory(server.data().resolve("packs")));
            assertTrue(Files.isDirectory(server.data().resolve("projects")));
        }
    }

    @Test
    void disableFlushesTheSavedState() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/demo/pack.json", "{\"id\": \"demo\", \"formatVersion\": 1}");
            server.write("packs/demo/content/systems/count.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/player-join", "exec_out": "s"},
                      {"id": "s", "type": "mcjavapaperplugin/state/set",
                       "inputs": {"key": "joins", "value": "1", "player": {"cable": "t:player"}}}]}""");
            server.start();
            server.run("join Steve");
            Path saved = server.data().resolve("data/demo.json");
            // The state set on join is still held in memory, so the file does not exist yet.
            assertFalse(Files.exists(saved));
            assertTrue(server.stop().contains("Disabling VelneFen"));
            // State is saved per pack as JSON, and the value "1", given as text, stays a string.
            assertTrue(Files.readString(saved).contains("{\"joins\":\"1\"}"));
        }
    }
}
