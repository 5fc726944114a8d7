/*
 * Runs pack commands through a test server. A command file's fields give its name, aliases,
 * permission and typed arguments, and its graph answers with messages. One test checks which label
 * each sender may run and how a wrong argument or the console is turned away. The other checks
 * that config.yml grants capabilities per pack: a node needing one that was not granted warns and
 * is skipped, while the rest of the graph still runs.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 and 20: pack commands as players and the console run them, under the capabilities config.yml grants. */
class PackCommandTest {

    @TempDir
    Path dir;

    @Test
    void aPackCommandAnswersItsLabelsForThoseAllowedWithTypedArguments() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/demo/pack.json", "{\"id\": \"demo\", \"formatVersion\": 1}");
            server.write("packs/demo/content/commands/roll.json", """
                    {"fields": {"name": "roll", "aliases": ["dice"], "permission": "demo.roll",
                      "arguments": [{"name": "times", "type": "int"}, {"name": "who", "type": "player", "required": false}]},
                     "graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "m"},
                      {"id": "m", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                       "message": {"subNode": {"type": "core/math/add", "inputs": {"a": "1", "b": {"subNode": {
                         "type": "core/array/get", "inputs": {"list": {"cable": "t:args"}, "index": "0"}}}}}}}}]}""");
            server.start();
            // Each reply is 1 plus the first argument, so /roll 2 gives 3, the namespaced
            // /demo:roll 3 gives 4 and the alias /dice 4 gives 5. The second player lacks
            // demo.roll and gets the unknown-command line until perm grants it. The final roll 2,
            // sent without as, comes from the console.
            String out = server.run("join Steve op", "join Alex", "as Steve /roll 2", "as Steve /demo:roll 3 Alex",
                    "as Steve /dice 4", "as Alex /roll 2", "perm Alex demo.roll", "as Alex /roll 5", "as Steve /roll two", "roll 2");
            // The optional who argument may be left out, while a word given for the int argument
            // is refused with the usage line.
            assertTrue(out.endsWith("""
                    [Steve] message: 3
                    [Steve] message: 4
                    [Steve] message: 5
                    [Alex] message: Unknown or incomplete command, see below for error: /roll 2
                    [runner] perm: Alex demo.roll true
                    [Alex] message: 6
                    [Steve] message: times has to be a whole number, not "two". /roll <times> [who]
                    [console] message: /roll belongs to a pack and can only be run by a player."""), out);
        }
    }

    @Test
    void configGrantsOneCapabilityAndTheDeniedNodeWarnsAndDoesNothing() {
        try (TestServer server = new TestServer(dir)) {
            // Only player.state is listed for demo, while the pack asks for both player.state and
            // command.console.
            server.write("config.yml", """
                    capabilities:
                      grant: []
                      packs: {demo: [player.state]}
                    """);
            server.write("packs/demo/pack.json", """
                    {"id": "demo", "formatVersion": 1, "capabilities": ["player.state", "command.console"]}""");
            server.write("packs/demo/content/commands/feed.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "f"},
                      {"id": "f", "type": "mcjavapaperplugin/player/set-food", "inputs": {"player": {"cable": "t:player"}, "food": "5"},
                       "exec_out": "c"},
                      {"id": "c", "type": "mcjavapaperplugin/server/run-command", "inputs": {"command": "say fed"}}]}""");
            String out = server.start();
            assertTrue(out.contains("[demo] asks for [command.console], which this server does not grant"), out);
            out = server.run("join Steve", "as Steve /feed", "show Steve");
            // set-food ran, since food reads 5, but the run-command node after it was skipped and
            // nothing was dispatched.
            assertTrue(out.contains("capability \"command.console\" was not granted to this pack, this node did nothing"), out);
            assertFalse(out.contains("dispatch"), out);
            assertTrue(out.contains(", food 5, "), out);
        }
    }
}
