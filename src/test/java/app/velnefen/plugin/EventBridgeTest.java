/*
 * Builds graph JSON by string concatenation for many game-event triggers, runs scripted game
 * actions through TestServer and compares the players' messages line by line. The helpers nest
 * subNode specs. cable reads a pin of the trigger node t. sub wraps a node type with its inputs
 * and an optional output. join makes a list and joins it. tell builds a whole graph that messages
 * the trigger name and parts, then cancels if asked. The second test checks the warnings cancel
 * gives without the capability, on an event that cannot be cancelled, or after a delay lets the
 * event finish.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: game events fire the graphs listening for them, and event/cancel stops a cancellable one. */
class EventBridgeTest {

    @TempDir
    Path dir;

    /** The trigger's pin {@code pin} as text. */
    static String pin(String pin) {
        // Passing null as the output leaves the subNode without an output key.
        return sub("core/convert/to-string", "\"value\": " + cable(pin), null);
    }

    /** The name of the player on the trigger's pin {@code pin}, empty for none. */
    static String who(String pin) {
        // Picks the name output of player/name and converts it. With no player on the pin the part
        // is empty, as in "damage fall 2 " with no attacker.
        return sub("core/convert/to-string", "\"value\": " + sub("mcjavapaperplugin/player/name", "\"player\": " + cable(pin), "name"), null);
    }

    /** The block coordinates "x,y,z" of the location on the trigger's pin {@code pin}. */
    static String where(String pin) {
        // The output is left as "%s" and filled with x, y and z, giving three subNodes that differ
        // only in their output; a location at 1, 64, 1 joins to "1,64,1".
        String split = sub("mcjavapaperplugin/location/split", "\"location\": " + cable(pin), "%s");
        return join(",", List.of(split.formatted("x"), split.formatted("y"), split.formatted("z")));
    }

    /** The material of the item on the trigger's pin {@code pin}. */
    static String item(String pin) {
        return sub("mcjavapaperplugin/item/read", "\"item\": " + cable(pin), "material");
    }

    /**
     * A graph on {@code trigger} that tells the player on its pin {@code to} the trigger's name and
     * {@code parts}, one space apart, then cancels the event when {@code cancel} holds.
     */
    static String tell(String trigger, String to, boolean cancel, String... parts) {
        // The trigger name comes first, as a quoted literal, so each message starts with it.
        List<String> all = new ArrayList<>(List.of("\"" + trigger + "\""));
        all.addAll(List.of(parts));
        // The node t runs m through exec_out, and m runs c, the cancel node, only when cancel adds
        // it.
        return "{\"graph\": [{\"id\": \"t\", \"type\": \"mcjavapaperplugin/on/" + trigger + "\", \"exec_out\": \"m\"},"
                + " {\"id\": \"m\", \"type\": \"mcjavapaperplugin/player/send-message\", \"exec_out\": \"c\", \"inputs\": {\"player\": "
                + cable(to) + ", \"message\": " + join(" ", all) + "}}"
                + (cancel ? ", {\"id\": \"c\", \"type\": \"mcjavapaperplugin/event/cancel\"}" : "") + "]}";
    }

    static String cable(String pin) {
        // Cables name the trigger node t, so a pin is read as "t:" plus its name.
        return "{\"cable\": \"t:" + pin + "\"}";
    }

    static String sub(String type, String inputs, String output) {
        // For example, sub("a", "\"k\": 1", "o") gives {"subNode": {"type": "a", "inputs": {"k":
        // 1}, "output": "o"}}.
        return "{\"subNode\": {\"type\": \"" + type + "\", \"inputs\": {" + inputs + "}"
                + (output == null ? "" : ", \"output\": \"" + output + "\"") + "}}";
    }

    /** The texts of {@code specs} joined by {@code separator}. */
    static String join(String separator, List<String> specs) {
        List<String> items = new ArrayList<>();
        // Each spec becomes an input p0, p1 and so on of core/array/make, and that list feeds
        // core/array/join; two specs A and B give "p0": A, "p1": B.
        for (int i = 0; i < specs.size(); i++) items.add("\"p" + i + "\": " + specs.get(i));
        return sub("core/array/join", "\"separator\": \"" + separator + "\", \"list\": "
                + sub("core/array/make", String.join(", ", items), null), null);
    }

    /** The lines of {@code out} that are messages to players. */
    static String messages(String out) {
        // The negative lookahead drops console messages, keeping lines such as "[Steve] message:
        // ...".
        return out.lines().filter(line -> line.matches("\\[(?!console)\\w+\\] message: .*")).collect(Collectors.joining("\n"));
    }

    @Test
    void gameEventsFireTheirGraphsAndCancelStopsABreakAndAChatLine() {
        try (TestServer server = new TestServer(dir)) {
            // The pack grants event.cancel; without it the cancel node only warns, as the second
            // test shows.
            server.write("packs/ev/pack.json", """
                    {"id": "ev", "formatVersion": 1, "capabilities": ["event.cancel", "entity.modify"]}""");
            // /bob spawns a zombie called Bob where its player stands.
            server.write("packs/ev/content/commands/bob.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "s"},
                      {"id": "s", "type": "mcjavapaperplugin/world/spawn-mob", "inputs": {"type": "zombie", "name": "Bob",
                       "location": %s}}]}""".formatted(sub("mcjavapaperplugin/player/location", "\"player\": " + cable("player"), "location")));
            String systems = "packs/ev/content/systems/";
            server.write(systems + "join.json", tell("player-join", "player", false, who("player"), pin("first")));
            server.write(systems + "quit.json", tell("player-quit", "player", false, who("player")));
            server.write(systems + "death.json", tell("death", "player", false, who("player"), who("killer"), pin("message")));
            server.write(systems + "mob.json", tell("entity-death", "killer", false, pin("type"), pin("name"), where("place"), who("killer")));
            server.write(systems + "respawn.json", tell("respawn", "player", false, where("place")));
            server.write(systems + "break.json", tell("block-break", "player", true, pin("block"), where("place")));
            server.write(systems + "place.json", tell("block-place", "player", false, pin("block"), where("place")));
            server.write(systems + "interact.json", tell("interact", "player", false, pin("action"), pin("block"), where("place"), item("item")));
            server.write(systems + "use.json", tell("item-use", "player", false, item("item"), pin("action")));
            server.write(systems + "chat.json", tell("chat", "player", true, pin("message")));
            server.write(systems + "damage.json", tell("damage", "player", false, pin("cause"), pin("amount"), who("attacker")));
            server.write(systems + "drop.json", tell("item-drop", "player", false, item("item")));
            server.start();

            // The order matters. Steve joins twice, so the first-join pin reads true and then
            // false. Stone is given before it is placed, and the zombie from /bob is what "kill
            // zombie" hits.
            String out = server.run("join Steve", "quit Steve", "join Steve", "join Alex", "velnefen give Steve stone 2",
                    "place Steve 1 64 1", "break Steve 1 64 1", "block 1 64 1", "right Steve 1 64 1", "right Steve",
                    "chat Steve hello there", "hit Alex Steve 3", "damage Steve 2 fall", "drop Steve",
                    "as Steve /bob", "kill zombie by Steve", "die Steve by Alex", "respawn Steve");
            // Right-clicking air leaves the block and place parts empty, giving three spaces in
            // that interact line. "damage fall 2 " ends with a space for the missing attacker, and
            // the \n\ escape keeps that trailing space in the text block.
            assertEquals("""
                    [Steve] message: player-join Steve true
                    [Steve] message: player-quit Steve
                    [Steve] message: player-join Steve false
                    [Alex] message: player-join Alex true
                    [Steve] message: block-place minecraft:stone 1,64,1
                    [Steve] message: block-break minecraft:stone 1,64,1
                    [Steve] message: interact right_click_block minecraft:stone 1,64,1 minecraft:stone
                    [Steve] message: item-use minecraft:stone right_click_block
                    [Steve] message: interact right_click_air   minecraft:stone
                    [Steve] message: item-use minecraft:stone right_click_air
                    [Steve] message: chat hello there
                    [Steve] message: damage entity_attack 3 Alex
                    [Steve] message: damage fall 2 \n\
                    [Steve] message: item-drop minecraft:stone
                    [Steve] message: entity-death minecraft:zombie Bob 0.5,64,0.5 Steve
                    [Steve] message: damage entity_attack 15 Alex
                    [Steve] message: death Steve Alex Steve died
                    [Steve] message: respawn 0.5,64,0.5""", messages(out));
            // The break was cancelled, so the block at 1 64 1 is still stone.
            assertTrue(out.contains("[runner] break: cancelled (BlockBreakEvent)\n[runner] block: 1 64 1 minecraft:stone"), out);
            // Cancelling the chat event keeps the chat line from going out.
            assertFalse(out.contains("chat: <Steve> hello there"), out);
        }
    }

    @Test
    void cancelWarnsAndDoesNothingWithoutTheCapabilityOnAJoinOrOnceTheEventIsOver() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/plain/pack.json", "{\"id\": \"plain\", \"formatVersion\": 1}");
            // The pack plain grants no capabilities, so its break cancel must warn and the block
            // still breaks.
            server.write("packs/plain/content/systems/break.json", tell("block-break", "player", true));
            // A player join offers nothing that cancel can stop.
            server.write("packs/plain/content/systems/join.json", tell("player-join", "player", true));
            server.write("packs/late/pack.json", "{\"id\": \"late\", \"formatVersion\": 1, \"capabilities\": [\"event.cancel\"]}");
            // The 100 ms delay lets the place finish before cancel runs, and "tick 5" advances the
            // server so that the delay can run out before the break.
            server.write("packs/late/content/systems/place.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/block-place", "exec_out": "d"},
                      {"id": "d", "type": "core/flow/delay", "inputs": {"millis": 100}, "exec_out": "c"},
                      {"id": "c", "type": "mcjavapaperplugin/event/cancel"}]}""");
            server.start();

            String out = server.run("join Steve", "velnefen give Steve stone 1", "place Steve 1 64 1", "tick 5",
                    "break Steve 1 64 1", "block 1 64 1");
            assertTrue(out.contains("[plain:join] c mcjavapaperplugin/event/cancel nothing that can be cancelled started this graph"), out);
            assertTrue(out.contains("[late:place] c mcjavapaperplugin/event/cancel a block place is already over"), out);
            assertTrue(out.contains("[runner] place: placed minecraft:stone"), out);
            assertTrue(out.contains("[plain:break] c mcjavapaperplugin/event/cancel capability \"event.cancel\" was not granted"), out);
            // Without the capability the break goes through and leaves air.
            assertTrue(out.endsWith("[runner] break: broke minecraft:stone\n[runner] block: 1 64 1 minecraft:air"), out);
        }
    }
}
