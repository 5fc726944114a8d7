/*
 * Drives the /velnefen admin command through TestServer, from the console and as an opped player,
 * and checks help, tab completion, reload, list, info, give and config against their exact output
 * lines. demo() writes one pack with a /hello command and a wand item before start. Tests may add
 * files, then start the server, run lines and read back the captured output.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 6: /velnefen help, completion, reload, list, info, give and config, run from the console. */
class AdminCommandTest {

    /** /hello says hello to whoever runs it. */
    static final String HELLO = """
            {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "m"},
              {"id": "m", "type": "mcjavapaperplugin/player/send-message",
               "inputs": {"player": {"cable": "t:player"}, "message": "Hello!"}}]}""";

    @TempDir
    Path dir;

    /** A server with the pack "demo": the command /hello and the item wand. */
    private TestServer demo() {
        TestServer server = new TestServer(dir);
        server.write("packs/demo/pack.json", """
                {"id": "demo", "name": "Demo", "version": "1.0", "author": "me", "formatVersion": 1}""");
        server.write("packs/demo/content/commands/hello.json", HELLO);
        server.write("packs/demo/content/items/wand.json", """
                {"fields": {"material": "stick", "name": "Magic Wand"}}""");
        return server;
    }

    @Test
    void helpAndTabCompletion() {
        try (TestServer server = demo()) {
            // The link section gives project p1 the alias alpha, which is what tab completion
            // offers after /velnefen pull.
            server.write("config.yml", """
                    link:
                      server: http://127.0.0.1:9
                      token: secret
                      projects: [{id: p1, alias: alpha}]
                    """);
            server.start();
            // The unknown subcommand "nope" prints the help again, so the banner "VelneFen 1.0.0"
            // appears twice, and its first and last positions differ.
            String help = server.run("velnefen", "velnefen nope");
            assertTrue(help.contains("""
                    [console] message: /velnefen give <player> <item> [amount] - hand over an item a pack defines
                    [console] message: /velnefen config <pack>"""), help);
            assertTrue(help.indexOf("VelneFen 1.0.0") != help.lastIndexOf("VelneFen 1.0.0"), help);
            // Each tab line asks for completion of the text after the player name. The root gives
            // every subcommand, "i" narrows to info, info lists packs, pull lists project aliases,
            // and give lists players, then items both with and without the pack prefix.
            String tabs = server.run("join Steve op", "tab Steve /velnefen ", "tab Steve /velnefen i", "tab Steve /velnefen info ",
                    "tab Steve /velnefen pull ", "tab Steve /velnefen give ", "tab Steve /velnefen give Steve ");
            assertTrue(tabs.endsWith("""
                    [runner] tab: link, pull, reload, list, info, give, config
                    [runner] tab: info
                    [runner] tab: demo
                    [runner] tab: alpha
                    [runner] tab: Steve
                    [runner] tab: demo:wand, wand"""), tabs);
        }
    }

    @Test
    void reloadReportsFailuresWarningsAndCommandsWaitingForRegistration() {
        try (TestServer server = demo()) {
            server.start();
            // Files written after start only count at reload: a broken pack, a second command bye,
            // and a system with a node type nobody defines.
            server.write("packs/broken/pack.json", "{");
            server.write("packs/demo/content/commands/bye.json", HELLO);
            server.write("packs/demo/content/systems/bad.json", """
                    {"graph": [{"id": "x", "type": "demo/no-such-node"}]}""");
            String out = server.run("join Steve op", "velnefen reload");
            assertTrue(out.contains("[console] message: Reloaded in "), out);
            // demo:bad is reported indented beneath the summary line rather than stopping the
            // pack.
            assertTrue(out.contains("[console] message: 1 pack, 3 entities loaded."), out);
            assertTrue(out.contains("[console] message:   demo:bad "), out);
            assertTrue(out.contains("packs/broken was not loaded: pack.json is not valid JSON"), out);
            assertTrue(out.contains("command(s) are defined but not registered with the server: demo:bye, bye"), out);
            // bye is loaded but not yet in the server's command list, so the player gets the
            // server's own unknown-command reply until minecraft:reload.
            assertTrue(server.run("as Steve /bye").contains("Unknown or incomplete command"));
            out = server.run("minecraft:reload", "as Steve /bye");
            // After the server's reload, 4 pack commands are registered: hello and bye, each under
            // its bare name and its demo: name.
            assertTrue(out.contains("registered 4 pack command(s) with the server (reload)"), out);
            assertTrue(out.endsWith("[Steve] message: Hello!"), out);
        }
    }

    @Test
    void listAndInfo() {
        try (TestServer server = demo()) {
            server.start();
            String out = server.run("velnefen list", "velnefen info demo");
            assertTrue(out.contains("""
                    [console] message: 1 pack loaded:
                    [console] message:  - demo v1.0 (file) 2 entities
                    [console] message: Demo (demo)
                    [console] message: version 1.0 by me format 1"""), out);
            // The source line ends with the pack's folder under the server data directory, so it
            // is built from server.data() instead of a literal.
            assertTrue(out.endsWith("source " + server.data().resolve("packs/demo") + """

                    [console] message:   ok  command hello (/hello)
                    [console] message:   ok  item wand"""), out);
        }
    }

    @Test
    void giveHandsOverVanillaAndPackItems() {
        try (TestServer server = demo()) {
            server.start();
            // "show Steve" prints the player's inventory slots, so the two gives land in slots 0
            // and 1.
            String out = server.run("join Steve", "velnefen give Steve diamond 3", "velnefen give Steve demo:wand", "show Steve");
            assertTrue(out.contains("[console] message: Gave 3 x diamond to Steve."), out);
            assertTrue(out.contains("[console] message: Gave 1 x demo:wand to Steve."), out);
            assertTrue(out.contains("[runner] show: slot 0: minecraft:diamond x3\n"), out);
            // A pack item is a vanilla stick carrying the display name and a velnefen:id tag that
            // names the pack item.
            assertTrue(out.contains("[runner] show: slot 1: minecraft:stick x1 \"Magic Wand\" {velnefen:id=demo:wand}"), out);
        }
    }

    @Test
    void configListsSettingsWithTheirSourceAndWritesTheOperatorsFile() throws Exception {
        try (TestServer server = demo()) {
            server.write("packs/demo/content/config/greeting.json", """
                    {"fields": {"type": "string", "default": "Hi there", "description": "What greet says"}}""");
            // "operator": false keeps limit out of the operator's file; config still lists it,
            // with its source given as panel, author only.
            server.write("packs/demo/content/config/limit.json", """
                    {"fields": {"type": "number", "default": 3, "operator": false}}""");
            server.write("packs/demo/content/commands/greet.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "m"},
                      {"id": "m", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                       "message": {"subNode": {"type": "mcjavapaperplugin/config/get", "inputs": {"key": "greeting"}}}}}]}""");
            server.start();
            // Start writes config/demo.yml from the pack's config entries, putting each
            // description as a comment above its default.
            Path file = server.data().resolve("config/demo.yml");
            String written = Files.readString(file);
            assertTrue(written.contains("# What greet says\ngreeting: \"Hi there\"\n"), written);
            assertFalse(written.contains("limit"), written);
            // The operator's value ${HOME} is expanded from the environment; config reports its
            // source as env HOME, and /greet sends the expanded text.
            Files.writeString(file, "greeting: ${HOME}\n");
            String home = System.getenv("HOME");
            String out = server.run("velnefen reload", "velnefen config demo", "join Steve", "as Steve /greet");
            assertTrue(out.contains("""
                    [console] message: demo settings (config/demo.yml)
                    [console] message:   greeting = "%s" (env HOME)
                    [console] message:   limit = 3 (panel, author only)""".formatted(home)), out);
            assertTrue(out.endsWith("[Steve] message: " + home), out);
        }
    }

    /** The usage lines, an unknown pack, an unknown player and item, and amounts out of range or not numbers. */
    @Test
    void errorPaths() {
        try (TestServer server = demo()) {
            server.start();
            // Both 0 and 65 fall outside 1 to 64 and give the same message; "ghost" also makes the
            // command list the items that the loaded packs define.
            String out = server.run("join Steve", "velnefen info", "velnefen config", "velnefen give Steve",
                    "velnefen info nope", "velnefen config nope", "velnefen give Bob diamond", "velnefen give Steve diamond 0",
                    "velnefen give Steve diamond 65", "velnefen give Steve diamond many", "velnefen give Steve ghost");
            assertTrue(out.contains("""
                    [console] message: Usage: /velnefen info <pack>
                    [console] message: Usage: /velnefen config <pack>
                    [console] message: Usage: /velnefen give <player> <item> [amount]
                    [console] message: The item is a vanilla material (diamond_sword) or one a loaded pack defines (demo:magic_sword).
                    [console] message: No pack called "nope". Try /velnefen list.
                    [console] message: No pack called "nope". Try /velnefen list.
                    [console] message: No player called "Bob" is online.
                    [console] message: The amount has to be between 1 and 64.
                    [console] message: The amount has to be between 1 and 64.
                    [console] message: "many" is not a number.
                    [console] message: Nothing on this server is called "ghost".
                    [console] message: Loaded packs define: demo:wand, wand"""), out);
            // None of the failed gives put anything in the inventory, so slot 0 stays empty.
            assertFalse(server.run("show Steve").contains("slot 0:"));
        }
    }
}
