/*
 * Drives the player, entity, location, item, world and server nodes through six pack commands and
 * checks their effects in a TestServer's output. Graphs are written with single quotes and built
 * from string helpers. graph() adds the command trigger t, which starts at node a, and swaps ' for
 * ". node() and sub() wrap a mcjavapaperplugin type, and tell() joins read values into one
 * message. server() writes the pack, its config grant and all six command files, then starts the
 * server and joins Ada and Bob. Each test runs commands as Ada and asserts the messages and the
 * runner's show, near, block and world views.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: the player, entity, location, item and world nodes, grouped into a few graphs each fired by one
 * pack command, seen in what the players and the console got and in the runner's view of the world.
 */
class McNodesTest {

    /** Every capability the graphs below use; config.yml adds the two the standard grant leaves out. */
    static final String PACK = """
            {"id": "mc", "formatVersion": 1, "capabilities": ["player.state", "player.inventory", "command.console",
              "world.modify", "chat.broadcast", "entity.modify", "world.effects"]}""";

    /**
     * A wire from the trigger's player pin, shared by every node that acts on the command's
     * sender. It uses ' because graph() turns those into ".
     */
    static final String ME = "'player': {'cable': 't:player'}";
    /**
     * Every location input built with this reads node loc, the fixed place 5 64 5 that SPOT
     * defines.
     */
    static final String AT = "'location': {'cable': 'loc'}";

    /** A graph written with ' for ", whose trigger "t" (the pack command) runs node "a" first. */
    static String graph(String... nodes) {
        // replace swaps every ', so no text inside these graphs can hold an apostrophe of its own.
        return ("{'graph': {'t': {'type': 'mcjavapaperplugin/on/command', 'exec_out': 'a'},\n"
                + String.join(",\n", nodes) + "}}").replace('\'', '"');
    }

    /** Node {@code id} of a mcjavapaperplugin type with these inputs, running {@code next} (when not null) after. */
    static String node(String id, String type, String inputs, String next) {
        // When next is null the node gets no exec_out and the chain ends there. Nodes such as loc,
        // off, sword and ench are written this way and are reached only through cables.
        return "'" + id + "': {'type': 'mcjavapaperplugin/" + type + "', 'inputs': {" + inputs + "}"
                + (next == null ? "" : ", 'exec_out': '" + next + "'") + "}";
    }

    /** A pure mcjavapaperplugin node in a wire, read at {@code output} (its first when null). */
    static String sub(String type, String inputs, String output) {
        return "{'subNode': {'type': 'mcjavapaperplugin/" + type + "', 'inputs': {" + inputs + "}"
                + (output == null ? "" : ", 'output': '" + output + "'") + "}}";
    }

    /** A message to the command's player: the values of these array/make inputs joined by " | ". */
    static String tell(String id, String next, String... items) {
        // Items are array/make inputs such as 'count': <wire>. The asserted messages list their
        // values in the order written, joined by " | ".
        return node(id, "player/send-message", ME + ", 'message': {'subNode': {'type': 'core/array/join', 'inputs': {"
                + "'separator': ' | ', 'list': {'subNode': {'type': 'core/array/make', 'inputs': {"
                + String.join(", ", items) + "}}}}}}", next);
    }

    /** "/pl": says, moves, gives, takes, sets and reads everything about its player. */
    static final String PLAYER = graph(
            node("a", "player/send-message", ME + ", 'message': '&aHello'", "b"),
            node("b", "player/send-title", ME + ", 'title': 'Top', 'subtitle': 'Sub'", "c"),
            node("c", "player/send-actionbar", ME + ", 'text': 'Bar'", "d"),
            node("d", "player/play-sound", ME + ", 'sound': 'Entity.Cat.Ambient', 'volume': '2', 'pitch': '3'", "e"),
            node("e", "player/teleport", ME + ", 'x': '10', 'y': '70', 'z': '-5'", "f"),
            node("f", "player/give-item", ME + ", 'item': 'diamond', 'amount': '5'", "g"),
            node("g", "player/take-item", ME + ", 'item': 'diamond', 'amount': '2'", "h"),
            node("h", "player/set-slot", ME + ", 'slot': '8', 'item': "
                    + sub("item/create", "'material': 'stick', 'name': 'Wand'", null), "i"),
            node("i", "player/set-gamemode", ME + ", 'mode': '1'", "j"),
            node("j", "player/set-health", ME + ", 'health': '7'", "k"),
            node("k", "player/set-food", ME + ", 'food': '4'", "l"),
            node("l", "player/add-effect", ME + ", 'effect': 'speed', 'duration': '100', 'amplifier': '2'", "m"),
            node("m", "player/add-effect", ME + ", 'effect': 'minecraft:night_vision', 'duration': '40'", "n"),
            node("n", "player/remove-effect", ME + ", 'effect': 'speed'", "o"),
            tell("o", null,
                    "'taken': {'cable': 'g:taken'}",
                    "'count': " + sub("player/count-item", ME + ", 'item': 'diamond'", null),
                    "'held': " + sub("item/read", "'item': " + sub("player/held-item", ME, null), null),
                    "'replaced': " + sub("item/read", "'item': {'cable': 'h:replaced'}", null),
                    "'slots': " + sub("player/inventory-items", ME, "count"),
                    "'mode': " + sub("player/gamemode", ME, null),
                    "'health': " + sub("player/health", ME, null),
                    "'food': " + sub("player/food", ME, null),
                    "'perm': " + sub("player/has-permission", ME + ", 'permission': 'mc.fly'", null),
                    "'op': " + sub("player/is-op", ME, null),
                    "'online': " + sub("player/online", "", "count"),
                    "'found': " + sub("player/name", "'player': " + sub("player/find", "'name': 'bob'", null), null)));

    /** "/bye": empties the inventory, says what is left and kicks its player. */
    static final String BYE = graph(
            node("a", "player/clear-inventory", ME, "b"),
            tell("b", "c", "'left': " + sub("player/count-item", ME + ", 'item': 'diamond'", null)),
            node("c", "player/kick", ME + ", 'reason': 'Bye'", null));

    /** A place, "loc", at 5 64 5 in the world. */
    static final String SPOT = node("loc", "location/make", "'world': 'world', 'x': '5', 'y': '64', 'z': '5'", null);
    /**
     * Counts zombies within 2 blocks of loc. It is read before and after d removes one, giving 2
     * and then 1.
     */
    static final String ZOMBIES = sub("world/entities-near", AT + ", 'radius': '2', 'type': 'zombie'", "count");
    /**
     * The mob output of spawn node a, one of the two zombies it spawns; that one is hurt, read and
     * removed.
     */
    static final String MOB = "'entity': {'cable': 'a:mob'}";
    static final String OFF = "'location': {'cable': 'off'}";

    /** "/ent": spawns two named zombies, hurts one, reads it and removes it; moves, splits and measures a place. */
    static final String ENTITY = graph(SPOT,
            node("off", "location/offset", AT + ", 'dx': '3', 'dy': '4', 'dz': '0'", null),
            node("a", "world/spawn-mob", AT + ", 'type': 'zombie', 'name': 'Zed', 'quantity': '2'", "b"),
            node("b", "entity/set-health", MOB + ", 'health': '5'", "c"),
            tell("c", "d",
                    "'count': {'cable': 'a:count'}",
                    "'type': " + sub("entity/read", MOB, null),
                    "'name': " + sub("entity/read", MOB, "name"),
                    "'health': " + sub("entity/health", MOB, null),
                    "'near': " + ZOMBIES,
                    "'world': " + sub("location/split", OFF, "world"),
                    "'x': " + sub("location/split", OFF, "x"),
                    "'y': " + sub("location/split", OFF, "y"),
                    "'distance': " + sub("location/distance", "'a': {'cable': 'loc'}, 'b': {'cable': 'off'}", null)),
            node("d", "entity/remove", MOB, "e"),
            tell("e", null, "'near': " + ZOMBIES));

    /**
     * The item rebuilt from text; reading it checks that name, model and tag survive the round
     * trip.
     */
    static final String BACK = "'item': {'cable': 'back'}";

    /** "/it": an enchanted, tagged sword through text and back, given to its player and read. */
    static final String ITEM = graph(
            node("sword", "item/create", "'material': 'diamond_sword', 'name': '&bBlade', 'lore': 'sharp', 'model': '7'", null),
            node("ench", "item/enchant", "'item': {'cable': 'sword'}, 'enchantment': 'sharpness', 'level': '5'", null),
            node("tag", "item/set-tag", "'item': {'cable': 'ench'}, 'tag': 'Owner', 'value': 'ada'", null),
            node("text", "item/to-text", "'item': {'cable': 'tag'}", null),
            node("back", "item/from-text", "'text': {'cable': 'text'}", null),
            node("a", "player/give-item", ME + ", " + BACK, "b"),
            tell("b", null,
                    "'material': " + sub("item/read", BACK, null),
                    "'name': " + sub("item/read", BACK, "name"),
                    "'model': " + sub("item/read", BACK, "model"),
                    "'tag': " + sub("item/get-tag", BACK + ", 'tag': 'owner'", null),
                    "'ok': {'cable': 'text:ok'}",
                    "'same': " + sub("item/same", "'a': {'cable': 'tag'}, 'b': {'cable': 'back'}", null),
                    "'enchanted': " + sub("item/same", "'a': {'cable': 'sword'}, 'b': {'cable': 'ench'}", null),
                    "'amount': " + sub("item/read", "'item': " + sub("item/set-amount", "'item': 'stone', 'amount': '100'", null), "amount")));

    /** "/wd": broadcasts, runs a console command through the template, and changes the world. */
    static final String WORLD = graph(SPOT,
            node("a", "world/broadcast", "'message': '&eHello all'", "b"),
            node("b", "server/run-command", "'command': '/velnefen give {} {} 2', 'values': {'subNode': {'type': 'core/array/make', "
                    + "'inputs': {'who': {'cable': 't:player'}, 'what': 'apple'}}}", "c"),
            node("c", "world/set-block", AT + ", 'block': 'gold_block'", "d"),
            node("d", "world/drop-item", AT + ", 'item': 'emerald', 'amount': '3'", "e"),
            node("e", "world/strike-lightning", AT + ", 'real': 'false'", "f"),
            node("f", "world/play-sound", AT + ", 'sound': 'block.note_block.bell'", "g"),
            node("g", "world/particle", AT + ", 'particle': 'minecraft:flame', 'count': '10', 'spread': '0.5'", "h"),
            node("h", "world/set-time", "'world': 'world', 'time': '30000'", "i"),
            node("i", "world/set-weather", "'world': 'world', 'weather': 'thunder'", "j"),
            tell("j", null,
                    "'block': " + sub("world/get-block", AT, null),
                    "'time': " + sub("world/get-time", "'world': 'world'", null),
                    "'things': " + sub("world/entities-near", AT + ", 'radius': '1'", "count")));

    /** "/cmd": the template filled with the command's own words, then a slot and a block that do not exist. */
    static final String BAD = graph(
            node("a", "server/run-command", "'command': 'velnefen give {} {}', 'values': {'cable': 't:args'}", "b"),
            node("b", "player/set-slot", ME + ", 'slot': '41', 'item': " + sub("item/create", "'material': 'stick'", null), "c"),
            node("c", "world/set-block", "'location': {'cable': 't:player'}, 'block': 'diamond'", "d"),
            tell("d", null, "'x': 'unreached'"));

    @TempDir
    Path dir;

    private TestServer server() {
        TestServer server = new TestServer(dir);
        server.write("config.yml", "capabilities:\n  packs: {mc: [player.state, command.console]}\n");
        server.write("packs/mc/pack.json", PACK);
        server.write("packs/mc/content/commands/pl.json", PLAYER);
        server.write("packs/mc/content/commands/bye.json", BYE);
        server.write("packs/mc/content/commands/ent.json", ENTITY);
        server.write("packs/mc/content/commands/it.json", ITEM);
        server.write("packs/mc/content/commands/wd.json", WORLD);
        server.write("packs/mc/content/commands/cmd.json", BAD);
        server.start();
        // Bob joins so that the online count reads 2, player/find for "bob" returns Bob, and the
        // broadcast reaches two players.
        server.run("join Ada", "join Bob");
        return server;
    }

    @Test
    void playerNodesTalkToMoveEquipHealAndReadTheirPlayer() {
        try (TestServer server = server()) {
            // Ada gets mc.fly before the run, so has-permission answers true while is-op stays
            // false.
            server.run("perm Ada mc.fly");
            // The colour code &a is stripped, the sound name is lowercased, and pitch 3 is
            // reported as 2.0. Tell values: g takes 2 of the 5 diamonds, leaving a count of 3.
            // Slot 0 holds diamond, and slot 8 was empty, so h replaced air. The inventory has 41
            // slots, mode 1 is creative, and find "bob" matches Bob.
            assertEquals("""
                    [Ada] message: Hello
                    [Ada] title: Top | Sub
                    [Ada] actionbar: Bar
                    [Ada] sound: entity.cat.ambient master volume 2.0 pitch 2.0
                    [Ada] message: 2 | 3 | minecraft:diamond | minecraft:air | 41 | creative | 7 | 4 | true | false | 2 | Bob""",
                    server.run("as Ada /pl"));
            // Speed was added by l and removed by n, so night vision is the only effect listed;
            // its 40-tick duration shows as 39 ticks.
            assertEquals("""
                    [runner] show: Ada in world at 10.0 70.0 -5.0, health 7.0, food 4, creative, holding slot 0
                    [runner] show: effect minecraft:night_vision level 1 for 39 ticks
                    [runner] show: slot 0: minecraft:diamond x3
                    [runner] show: slot 8: minecraft:stick x1 "Wand\"""", server.run("show Ada"));
            // Clearing leaves 0 diamonds; after the kick Ada is offline, so show reports an error.
            assertEquals("""
                    [Ada] message: 0
                    [Ada] kick: Bye
                    [runner] error: no player called Ada is online""", server.run("as Ada /bye", "show Ada"));
        }
    }

    @Test
    void entityAndLocationNodesSpawnReadHurtAndRemoveMobs() {
        try (TestServer server = server()) {
            // off is loc moved by 3, 4, 0, giving 8 68 5 at distance sqrt(3² + 4²) = 5 from loc.
            // The mob hurt to 5 is removed, so the last count drops from 2 to 1.
            assertEquals("""
                    [Ada] message: 2 | minecraft:zombie | Zed | 5 | 2 | world | 8 | 68 | 5
                    [Ada] message: 1""", server.run("as Ada /ent"));
            // The zombie left over keeps its name Zed and full health 20.0; the eight-character
            // word in its line is matched only by shape with \w{8}.
            String near = server.run("near Ada 16").lines().filter(line -> line.contains("zombie")).reduce("", String::concat);
            assertTrue(near.matches("\\[runner] near: zombie Zed \\w{8} at 5 64 5 health 20\\.0"), near);
        }
    }

    @Test
    void itemNodesMakeEnchantTagAndCarryAnItemThroughText() {
        try (TestServer server = server()) {
            // The colour code &b is stripped from the name, and get-tag finds Owner under the
            // lowercase key owner. same is true for the tagged item and its text round trip, and
            // false for the sword before and after enchanting. An amount of 100 reads back as 64.
            assertEquals("[Ada] message: minecraft:diamond_sword | Blade | 7 | ada | true | true | false | 64",
                    server.run("as Ada /it"));
            String shown = server.run("show Ada");
            // The tag is stored on the given stack as velnefen:t_owner with value ada.
            assertTrue(shown.endsWith("slot 0: minecraft:diamond_sword x1 \"Blade\" {velnefen:t_owner=ada}"), shown);
        }
    }

    @Test
    void worldNodesBroadcastRunTheConsoleAndChangeBlocksTimeAndWeather() {
        try (TestServer server = server()) {
            // The template's two {} take who and what in make order, giving /velnefen give Ada
            // apple 2. real 'false' yields a lightning effect line, not a strike. set-time 30000
            // reads back as 6000, which is 30000 - 24000. One thing, the dropped emerald stack, is
            // within radius 1.
            assertEquals("""
                    [Ada] broadcast: Hello all
                    [Bob] broadcast: Hello all
                    [console] broadcast: Hello all
                    [console] dispatch: /velnefen give Ada apple 2
                    [console] message: Gave 2 x apple to Ada.
                    [world world] lightning effect: 5.0 64.0 5.0
                    [world world] sound: block.note_block.bell at 5.0 64.0 5.0 volume 1.0 pitch 1.0
                    [world world] particle: flame x10 at 5.0 64.0 5.0 spread 0.5 0.5 0.5
                    [Ada] message: minecraft:gold_block | 6000 | 1""", server.run("as Ada /wd"));
            // The runner views confirm what the graph only reported: the gold block, the two
            // apples from the console command, the three dropped emeralds and the thunder weather.
            String out = server.run("block 5 64 5", "show Ada", "near Ada 16", "world");
            assertTrue(out.contains("[runner] block: 5 64 5 minecraft:gold_block"), out);
            assertTrue(out.contains("slot 0: minecraft:apple x2"), out);
            assertTrue(out.contains(" at 5 64 5 holding minecraft:emerald x3"), out);
            assertTrue(out.endsWith("[runner] world: world time 6004 full 6004, storm, thunder"), out);
        }
    }

    @Test
    void theCommandTemplateRunsOnlyPlainWordsAndImpossibleSlotsAndBlocksChangeNothing() {
        try (TestServer server = server()) {
            // The first run fills a two-{} template with one word; the second passes apple;op,
            // which is not a plain word. Neither is dispatched, and the graph goes on to the slot
            // and block nodes.
            String out = server.run("as Ada /cmd Ada", "as Ada /cmd Ada apple;op", "show Ada");
            assertTrue(out.contains("the command has 2 {} and 1 value: put one {} where each value goes"), out);
            assertTrue(out.contains("value 2, \"apple;op\", is not one plain word (letters, digits and _ - . + : only), so the command was not run"), out);
            // Slot 41 lies outside 0 to 40 and is not -1, so set-slot writes nothing.
            assertTrue(out.contains("slot 41 is not one this player has (0 to 40, or -1 for the hand), nothing was written"), out);
            // The block error stops the run, so node d never sends its 'unreached' message.
            assertTrue(out.contains("\"diamond\" is not a block, stopping here"), out);
            // No dispatch line shows that no command ran, and no "show: slot" line shows that
            // Ada's inventory stayed empty.
            assertFalse(out.contains("dispatch") || out.contains("unreached") || out.contains("show: slot"), out);
        }
    }
}
