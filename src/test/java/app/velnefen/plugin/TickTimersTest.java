/*
 * Checks on/tick systems. every(interval, word) builds a graph that broadcasts the word and its
 * run count, and broadcasts() picks those lines out of the runner output. One test reloads with a
 * new interval and expects the count to restart with only the new timer firing. The other expects
 * a zero interval to be raised to 1 with a load warning, and a missing interval to default to 20
 * ticks.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: on/tick graphs run every {@code interval} ticks, and a reload replaces their timers. */
class TickTimersTest {

    static final String PACK = "{\"id\": \"tk\", \"formatVersion\": 1, \"capabilities\": [\"chat.broadcast\"]}";

    @TempDir
    Path dir;

    /** A system broadcasting "{@code word} N" on its Nth run, every {@code interval} (a JSON value, or none). */
    static String every(String interval, String word) {
        // A null interval leaves out the whole "data" object, so the node gets its default.
        // Otherwise "5", for example, inserts "data": {"interval": 5}, ahead of exec_out.
        return """
                {"graph": [{"id": "t", "type": "mcjavapaperplugin/on/tick", %s"exec_out": "b"},
                  {"id": "b", "type": "mcjavapaperplugin/world/broadcast", "inputs": {"message": {"subNode": {
                    "type": "core/string/concat", "inputs": {"a": "%s ", "b": {"cable": "t:tick"}}}}}}]}"""
                .formatted(interval == null ? "" : "\"data\": {\"interval\": " + interval + "}, ", word);
    }

    /** The console's broadcast lines in {@code out}. */
    static String broadcasts(String out) {
        // Keeps only console broadcast lines, strips their prefix and joins them, e.g. "five 1,
        // five 2".
        return out.lines().filter(line -> line.startsWith("[console] broadcast: "))
                .map(line -> line.substring("[console] broadcast: ".length())).collect(Collectors.joining(", "));
    }

    @Test
    void runsEveryIntervalAndAReloadReplacesTheTimers() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/tk/pack.json", PACK);
            server.write("packs/tk/content/systems/clock.json", every("5", "five"));
            server.start();
            // Twenty ticks at one run per 5 ticks gives four runs.
            assertEquals("five 1, five 2, five 3, five 4", broadcasts(server.run("tick 20")));

            server.write("packs/tk/content/systems/clock.json", every("10", "ten"));
            server.run("velnefen reload");
            // A 10-tick timer fires twice in 21 ticks. Numbering that starts again at 1, with no
            // "five" lines, shows the old timer was replaced.
            assertEquals("ten 1, ten 2", broadcasts(server.run("tick 21")));
        }
    }

    @Test
    void aMissingIntervalIsTwentyTicksAndZeroIsRaisedToOneWithAWarning() {
        try (TestServer server = new TestServer(dir)) {
            server.write("packs/tk/pack.json", PACK);
            server.write("packs/tk/content/systems/fast.json", every("0", "fast"));
            server.write("packs/tk/content/systems/slow.json", every(null, "slow"));
            String out = server.start();
            // The warning comes out of start, so it is raised when the pack loads.
            assertTrue(out.contains("tk:fast: \"t\" asks for every 0 ticks, which is not a thing the server can do: running it every 1 instead"), out);
            String ran = broadcasts(server.run("tick 19"));
            assertTrue(ran.startsWith("fast 1, fast 2, ") && ran.endsWith("fast 19") && !ran.contains("slow"), ran);
            // The twentieth tick brings the first run of the default 20-tick timer.
            assertTrue(broadcasts(server.run("tick 1")).contains("slow 1"));
        }
    }
}
