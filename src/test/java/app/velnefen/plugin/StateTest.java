/*
 * Checks per-scope saved state end to end through TestServer. Command graphs in the "st" pack
 * write values for a player, a spawned mob, a block, a world, a group and the server, and the test
 * reads the pack's JSON data file to see what was flushed. The first test covers the timed flush,
 * the write on stop, forgetting a killed mob's and a broken block's state, and reading values back
 * after a second server starts in the same folder. The other two check that an unreadable data
 * file is set aside and never overwritten, and that a state node lacking its target or key only
 * warns.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: saved state per scope, flushed to data/&lt;pack&gt;.json, read back after a restart, forgotten with its mob or block. */
class StateTest {

    /**
     * The pack id "st" names its data file, data/st.json, and prefixes its warnings, such as "[st]
     * its saved data could not be read".
     */
    static final String PACK = "{\"id\": \"st\", \"formatVersion\": 1, \"capabilities\": [\"entity.modify\"]}";

    /** The block at 2 63 2. */
    static final String BLOCK = """
            {"subNode": {"type": "mcjavapaperplugin/location/make", "inputs": {"world": "world", "x": 2, "y": 63, "z": 2}}}""";

    /**
     * /put N: 5 coins plus N for its player, a zombie Bob with 7 hp, the block's owner, the world's visits,
     * group " Red "'s score, the server's "open", and a "tmp" set and deleted; it tells the total, Bob's hp and
     * whether tmp is held.
     */
    static final String PUT = """
            {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "coins"},
              {"id": "coins", "type": "mcjavapaperplugin/state/set", "inputs": {"key": "coins", "value": 5, "player": {"cable": "t:player"}}, "exec_out": "add"},
              {"id": "add", "type": "mcjavapaperplugin/state/add", "inputs": {"key": "coins", "amount": {"cable": "t:line"}, "player": {"cable": "t:player"}}, "exec_out": "mob"},
              {"id": "mob", "type": "mcjavapaperplugin/world/spawn-mob", "inputs": {"type": "zombie", "name": "Bob", "location": {"subNode": {
                "type": "mcjavapaperplugin/player/location", "inputs": {"player": {"cable": "t:player"}}, "output": "location"}}}, "exec_out": "hp"},
              {"id": "hp", "type": "mcjavapaperplugin/state/set", "data": {"scope": "entity"}, "inputs": {"key": "hp", "value": 7, "entity": {"cable": "mob:mob"}}, "exec_out": "block"},
              {"id": "block", "type": "mcjavapaperplugin/state/set", "data": {"scope": "block"}, "inputs": {"key": "owner", "value": "Steve", "block": %s}, "exec_out": "world"},
              {"id": "world", "type": "mcjavapaperplugin/state/set", "data": {"scope": "world"}, "inputs": {"key": "visits", "value": 1, "world": "world"}, "exec_out": "group"},
              {"id": "group", "type": "mcjavapaperplugin/state/set", "data": {"scope": "group"}, "inputs": {"key": "score", "value": 9, "group": " Red "}, "exec_out": "server"},
              {"id": "server", "type": "mcjavapaperplugin/state/set", "data": {"scope": "server"}, "inputs": {"key": "open", "value": true}, "exec_out": "tmp"},
              {"id": "tmp", "type": "mcjavapaperplugin/state/set", "inputs": {"key": "tmp", "value": "x", "player": {"cable": "t:player"}}, "exec_out": "del"},
              {"id": "del", "type": "mcjavapaperplugin/state/delete", "inputs": {"key": "tmp", "player": {"cable": "t:player"}}, "exec_out": "say"},
              {"id": "say", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"}, "message": {"subNode": {
                "type": "core/array/join", "inputs": {"separator": " ", "list": {"subNode": {"type": "core/array/make", "inputs": {
                  "total": {"cable": "add:total"},
                  "hp": {"subNode": {"type": "mcjavapaperplugin/state/get", "data": {"scope": "entity"}, "inputs": {"key": "hp", "entity": {"cable": "mob:mob"}}}},
                  "tmp": {"subNode": {"type": "mcjavapaperplugin/state/has", "inputs": {"key": "tmp", "player": {"cable": "t:player"}}}}}}}}}}}}]}"""
            .formatted(BLOCK);

    /** /show tells each scope's value, whether tmp is held, and the coins leaderboard. */
    static final String SHOW = """
            {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "say"},
              {"id": "top", "type": "mcjavapaperplugin/state/top", "inputs": {"key": "coins", "count": 5}},
              {"id": "say", "type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"}, "message": {"subNode": {
                "type": "core/array/join", "inputs": {"separator": " ", "list": {"subNode": {"type": "core/array/make", "inputs": {
                  "coins": {"subNode": {"type": "mcjavapaperplugin/state/get", "inputs": {"key": "coins", "player": {"cable": "t:player"}}}},
                  "owner": {"subNode": {"type": "mcjavapaperplugin/state/get", "data": {"scope": "block"}, "inputs": {"key": "owner", "block": %s, "default": "none"}}},
                  "visits": {"subNode": {"type": "mcjavapaperplugin/state/get", "data": {"scope": "world"}, "inputs": {"key": "visits", "world": "world"}}},
                  "score": {"subNode": {"type": "mcjavapaperplugin/state/get", "data": {"scope": "group"}, "inputs": {"key": "score", "group": "red"}}},
                  "open": {"subNode": {"type": "mcjavapaperplugin/state/get", "data": {"scope": "server"}, "inputs": {"key": "open"}}},
                  "tmp": {"subNode": {"type": "mcjavapaperplugin/state/has", "inputs": {"key": "tmp", "player": {"cable": "t:player"}}}},
                  "names": {"cable": "top:names"}, "values": {"cable": "top:values"}}}}}}}}}]}"""
            .formatted(BLOCK);

    /**
     * JUnit gives each test a fresh folder; in the first test both servers share it, so the second
     * finds the pack and data file the first left behind.
     */
    @TempDir
    Path dir;

    /** The pack's data file once it holds {@code text}, read as JSON; fails after five seconds. */
    static JsonObject saved(Path file, String text) throws Exception {
        // Polls up to 100 times with a 50 ms sleep, about five seconds in all, because the write
        // may land after the tick that triggers it. It returns at once if an earlier write already
        // holds the text.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(file) && Files.readString(file).contains(text)) {
                return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("data/st.json never held " + text);
    }

    /** The owners the file holds, a mob's as just "entity", in order; and each player's coins by name. */
    static String shape(JsonObject saved) {
        // Player rows are keyed by an id that the "names" object maps to a player name. The
        // TreeMap then orders coins by name, e.g. {Alex=6.0, Steve=8.0}. Coins are saved as
        // numbers, so getAsString shows 8 as "8.0".
        JsonObject names = saved.getAsJsonObject("names");
        Map<String, String> coins = new TreeMap<>();
        saved.getAsJsonObject("players").entrySet().forEach(row ->
                coins.put(names.get(row.getKey()).getAsString(), row.getValue().getAsJsonObject().get("coins").getAsString()));
        // Owner keys are sorted first and mapped afterwards, so the mob-specific rest of each
        // "entity:" key drops out of the compared text; two zombies give "entity, entity". The
        // server object is appended as JSON, where true was saved as the string "true".
        return new TreeSet<>(saved.getAsJsonObject("owners").keySet()).stream()
                .map(key -> key.startsWith("entity:") ? "entity" : key).toList()
                + " " + coins + " " + saved.getAsJsonObject("server");
    }

    @Test
    void savedStateIsFlushedReadBackAfterARestartAndForgottenWithItsMobAndBlock() throws Exception {
        // The data file lives under TestServer.data() and is named after the pack id.
        Path file = dir.resolve("plugins/VelneFen/data/st.json");
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/st/pack.json", PACK);
            server.write("packs/st/content/commands/put.json", PUT);
            server.write("packs/st/content/commands/show.json", SHOW);
            server.start();
            // For Steve, coins are set to 5 and then 3 is added, for a total of 8. His zombie's hp
            // reads back 7, and tmp is set then deleted, so has gives false: "8 7 false". For
            // Alex, 5 + 1 gives 6, and a second zombie is spawned.
            String out = server.run("join Steve", "join Alex", "as Steve /put 3", "as Alex /put 1");
            assertTrue(out.contains("[Steve] message: 8 7 false\n"), out);
            assertTrue(out.endsWith("[Alex] message: 6 7 false"), out);
            // Roughly 590 ticks after the changes there is still no file; ten more reach the
            // 30-second flush (600 ticks at twenty a second).
            server.run("tick 590");
            assertFalse(Files.exists(file), "nothing is written before the 30-second flush");
            server.run("tick 10");
            // The group " Red " is stored trimmed and lower-cased as "group:red". The block key
            // holds the world and the coordinates 2,63,2 from BLOCK. Players sit under "players",
            // not among the owners.
            assertEquals("[block:world,2,63,2, entity, entity, group:red, world:world] {Alex=6.0, Steve=8.0} {\"open\":\"true\"}",
                    shape(saved(file, "coins")));

            // After these lines, the block's entry is gone and one entity entry is left, while
            // Steve's coins survive his death.
            server.run("kill zombie", "break Steve 2 63 2", "die Steve");
            // Stop must finish its write before returning. The file already holds "coins" from the
            // timed flush, so saved returns at once, and the assertion can only see what stop
            // wrote.
            server.stop();
            assertEquals("[entity, group:red, world:world] {Alex=6.0, Steve=8.0} {\"open\":\"true\"}", shape(saved(file, "coins")));
        }
        // This second server writes no pack files; it loads the pack and the data file left by the
        // first.
        try (TestServer server = new TestServer(dir)) {
            server.start();
            String out = server.run("join Steve", "as Steve /show");
            // The expected line reads as follows. Coins are 8. The owner falls back to the default
            // "none" because the broken block's state was forgotten. Visits are 1. Reading group
            // "red" finds the 9 saved under " Red ". Open is true and tmp is false. Top lists
            // names and values by coins from high to low, with whole numbers printed without ".0".
            assertTrue(out.endsWith("[Steve] message: 8 none 1 9 true false [Steve, Alex] [8, 6]"), out);
        }
    }

    @Test
    void anUnreadableDataFileIsSetAsideAndNeverWrittenOver() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/st/pack.json", PACK);
            server.write("packs/st/content/commands/put.json", PUT);
            // write returns the path of data/st.json, so the test can list its folder and reread
            // it at the end.
            Path file = server.write("data/st.json", "{broken");
            server.start();
            String out = server.run("join Steve", "as Steve /put 3");
            // Loading fails, yet the command still runs on state kept in memory and answers 8 7
            // false.
            assertTrue(out.contains("[st] its saved data could not be read"), out);
            assertTrue(out.contains("[Steve] message: 8 7 false"), out);
            // Exactly one copy whose name starts with "st.json.corrupt-" is set aside next to the
            // original. The listing stream is closed by try-with-resources.
            try (var listing = Files.list(file.getParent())) {
                assertEquals(1, listing.filter(p -> p.getFileName().toString().startsWith("st.json.corrupt-")).count());
            }
            out = server.stop();
            // On stop the plugin warns, and the unreadable original is left exactly as written.
            assertTrue(out.contains("[st] has changes that are NOT being saved"), out);
            assertEquals("{broken", Files.readString(file));
        }
    }

    @Test
    void aStateNodeWithoutItsTargetOrKeyWarnsAndSavesNothing() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/st/pack.json", PACK);
            // Both on/command triggers in bad.json run on /bad. "hp" has scope entity but no
            // entity input, and "blank" has a key of one space, which counts as no key.
            server.write("packs/st/content/commands/bad.json", """
                    {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/command", "exec_out": "hp"},
                      {"id": "hp", "type": "mcjavapaperplugin/state/set", "data": {"scope": "entity"}, "inputs": {"key": "hp", "value": 1}},
                      {"id": "u", "type": "mcjavapaperplugin/on/command", "exec_out": "blank"},
                      {"id": "blank", "type": "mcjavapaperplugin/state/add", "inputs": {"key": " ", "player": {"cable": "u:player"}}}]}""");
            server.start();
            String out = server.run("join Steve", "as Steve /bad");
            assertTrue(out.contains("[st] this node saves for \"entity\" and needs an Entity on that pin (nothing is not one), so it did nothing"), out);
            assertTrue(out.contains("[st:bad] blank mcjavapaperplugin/state/add this node has no Key, so it did nothing"), out);
            server.stop();
            // Both state nodes refused, so nothing changed and stop writes no data file.
            assertFalse(Files.exists(server.data().resolve("data/st.json")));
        }
    }
}
