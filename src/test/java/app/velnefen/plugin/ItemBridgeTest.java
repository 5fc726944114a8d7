/*
 * Checks that a pack item carries its own on-item listener graph. A stack given through /velnefen
 * give is stamped with its entity id, and player actions on that stack fire only that entity's
 * triggers. listeners() and its helpers cable, sub and join write the graph as JSON text, one
 * trigger node and one message node per trigger. So each expected message spells out the trigger
 * word, the item name and every extra pin. messages() trims server output down to player messages
 * for exact comparison.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: a pack item, given with /velnefen give, fires the on-item triggers of its own entity. */
class ItemBridgeTest {

    @TempDir
    Path dir;

    /**
     * A graph holding one listener per trigger: each tells the player on its "player" pin the trigger's
     * name, the name of the item on its "item" pin and the pins listed after the name ("on-item/drop"
     * tells "drop Wand", "on-item/select slot" tells "select Wand 0").
     */
    static String listeners(String... triggers) {
        List<String> nodes = new ArrayList<>();
        for (int i = 0; i < triggers.length; i++) {
            // The first word is both the trigger suffix and the opening word of the message; the
            // later words are pin names, so "attack type damage" reads the type and damage pins.
            String[] words = triggers[i].split(" ");
            // The message begins with a quoted literal for the first word, then the item's name
            // from item/read's name output; "drop" alone yields "drop Wand".
            List<String> parts = new ArrayList<>(List.of("\"" + words[0] + "\"",
                    sub("mcjavapaperplugin/item/read", "\"item\": " + cable(i, "item"), "name")));
            for (int w = 1; w < words.length; w++) {
                // Each extra pin passes through to-string, so a slot number such as 0 or an
                // offhand boolean prints as text.
                parts.add(sub("core/convert/to-string", "\"value\": " + cable(i, words[w]), null));
            }
            nodes.add("{\"id\": \"t" + i + "\", \"type\": \"mcjavapaperplugin/on-item/" + words[0] + "\", \"exec_out\": \"m" + i + "\"}");
            nodes.add("{\"id\": \"m" + i + "\", \"type\": \"mcjavapaperplugin/player/send-message\", \"inputs\": {\"player\": "
                    + cable(i, "player") + ", \"message\": " + join(parts) + "}}");
        }
        return "[" + String.join(",\n", nodes) + "]";
    }

    static String cable(int trigger, String pin) {
        // For trigger 2 and pin "player" this gives {"cable": "t2:player"}, a wire from that
        // trigger node's pin.
        return "{\"cable\": \"t" + trigger + ":" + pin + "\"}";
    }

    static String sub(String type, String inputs, String output) {
        return "{\"subNode\": {\"type\": \"" + type + "\", \"inputs\": {" + inputs + "}"
                + (output == null ? "" : ", \"output\": \"" + output + "\"") + "}}";
    }

    /** The texts of {@code specs}, one space apart. */
    static String join(List<String> specs) {
        List<String> items = new ArrayList<>();
        // Keys p0, p1, and so on name the make inputs in spec order; with three specs the joined
        // text looks like "select Wand 0".
        for (int i = 0; i < specs.size(); i++) items.add("\"p" + i + "\": " + specs.get(i));
        return sub("core/array/join", "\"separator\": \" \", \"list\": "
                + sub("core/array/make", String.join(", ", items), null), null);
    }

    /** The lines of {@code out} that are messages to players. */
    static String messages(String out) {
        // The negative lookahead drops [console] lines, and requiring "message:" drops runner
        // lines such as show or pickup.
        return out.lines().filter(line -> line.matches("\\[(?!console)\\w+\\] message: .*")).collect(Collectors.joining("\n"));
    }

    @Test
    void aGivenPackItemFiresItsOwnTriggersAndAVanillaItemNone() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/demo/pack.json", "{\"id\": \"demo\", \"formatVersion\": 1}");
            server.write("packs/demo/content/items/wand.json", "{\"fields\": {\"material\": \"pumpkin\", \"name\": \"Wand\"}, \"graph\": "
                    + listeners("right-click block", "left-click block", "use-entity type", "attack type damage", "break-block block",
                    "place-block block", "consume", "damage damage", "break", "drop", "pickup", "select slot", "deselect slot",
                    "equip slot", "unequip slot", "swap-hands offhand") + "}");
            server.start();

            // The second half gives plain pumpkins and repeats the same actions; those stacks
            // carry no velnefen id, so they must add no lines to the exact list below.
            String out = server.run("join Steve", "join Alex", "spawn pig", "velnefen give Steve wand 3", "show Steve",
                    "right Steve", "left Steve 1 63 1", "use Steve pig", "hit Steve Alex 2", "place Steve 2 64 2",
                    "break Steve 2 64 2", "wear Steve 3", "swap Steve", "swap Steve", "slot Steve 1", "slot Steve 0",
                    "drop Steve", "pickup Steve", "equip Steve head", "unequip Steve head", "eat Steve", "itembreak Steve",
                    "velnefen give Steve pumpkin 3", "right Steve", "place Steve 2 64 2", "swap Steve", "swap Steve",
                    "equip Steve head", "unequip Steve head", "eat Steve", "drop Steve", "pickup Steve");
            assertTrue(out.contains("[runner] show: slot 0: minecraft:pumpkin x3 \"Wand\" {velnefen:id=demo:wand}"), out);
            // Right-click has an empty block pin, so its line ends in a space, which the escaped
            // line end keeps. The two swaps report offhand true, then false. Slot 1, then slot 0,
            // gives deselect and then select of slot 0.
            assertEquals("""
                    [Steve] message: right-click Wand \n\
                    [Steve] message: left-click Wand minecraft:grass_block
                    [Steve] message: use-entity Wand minecraft:pig
                    [Steve] message: attack Wand minecraft:player 2
                    [Steve] message: place-block Wand minecraft:pumpkin
                    [Steve] message: break-block Wand minecraft:pumpkin
                    [Steve] message: damage Wand 3
                    [Steve] message: swap-hands Wand true
                    [Steve] message: swap-hands Wand false
                    [Steve] message: deselect Wand 0
                    [Steve] message: select Wand 0
                    [Steve] message: drop Wand
                    [Steve] message: pickup Wand
                    [Steve] message: equip Wand head
                    [Steve] message: unequip Wand head
                    [Steve] message: consume Wand
                    [Steve] message: break Wand""", messages(out));
            // Output that ends on the runner's own pickup line shows that the last vanilla pickup
            // fired no listener.
            assertTrue(out.endsWith("[runner] pickup: picked up minecraft:pumpkin x1"), out);
        }
    }

    @Test
    void aStackReachesOnlyTheEntityItWasBuiltFromWhoseGraphMayCancelTheEvent() {
        try (TestServer server = new TestServer(dir)) {
            // Two packs define "wand": the short name goes to the first, the other is reached as b:wand.
            server.write("packs/a/pack.json", "{\"id\": \"a\", \"formatVersion\": 1}");
            server.write("packs/a/content/items/wand.json", "{\"fields\": {\"material\": \"stone\", \"name\": \"A\"}, \"graph\": "
                    + listeners("place-block", "deselect") + "}");
            // An item that declares an identity of its own is stamped with it, and reached by it.
            server.write("packs/a/content/items/charm.json", "{\"fields\": {\"material\": \"emerald\", \"name\": \"Charm\","
                    + " \"identity\": \"lucky-charm\"}, \"graph\": " + listeners("deselect") + "}");
            // Only pack b declares event.cancel, the capability its cancel node uses; pack a
            // declares none.
            server.write("packs/b/pack.json", "{\"id\": \"b\", \"formatVersion\": 1, \"capabilities\": [\"event.cancel\"]}");
            server.write("packs/b/content/items/wand.json", """
                    {"fields": {"material": "stone", "name": "B"}, "graph": [
                      {"id": "p", "type": "mcjavapaperplugin/on-item/place-block", "exec_out": "c"},
                      {"id": "s", "type": "mcjavapaperplugin/on-item/deselect", "exec_out": "c"},
                      {"id": "c", "type": "mcjavapaperplugin/event/cancel"}]}""");
            server.start();

            // In order: slot 1 deselects A in slot 0, slot 2 deselects Charm, the place uses B,
            // and slot 0 tries to deselect B.
            String out = server.run("join Steve", "velnefen give Steve wand", "velnefen give Steve charm", "slot Steve 1",
                    "velnefen give Steve b:wand 2", "slot Steve 2", "place Steve 1 64 1", "block 1 64 1", "slot Steve 0", "show Steve");
            // Only pack a's listeners speak; its place-block never fires because the placed stack
            // is B.
            assertEquals("[Steve] message: deselect A\n[Steve] message: deselect Charm", messages(out));
            // B's graph cancels both of its events, so the block stays air and the held slot stays
            // 2, while each stack keeps its own id: a:wand, lucky-charm and b:wand.
            assertTrue(out.endsWith("""
                    [runner] place: cancelled (BlockPlaceEvent)
                    [runner] block: 1 64 1 minecraft:air
                    [runner] slot: cancelled (PlayerItemHeldEvent)
                    [runner] show: Steve in world at 0.5 64.0 0.5, health 20.0, food 20, survival, holding slot 2
                    [runner] show: slot 0: minecraft:stone x1 "A" {velnefen:id=a:wand}
                    [runner] show: slot 1: minecraft:emerald x1 "Charm" {velnefen:id=lucky-charm}
                    [runner] show: slot 2: minecraft:stone x2 "B" {velnefen:id=b:wand}"""), out);
        }
    }
}
