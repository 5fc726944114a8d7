/*
 * Checks that core value nodes and flow-control nodes work inside a running pack. Each test gets a
 * fresh server from server(), which writes pack fl and its three command graphs into the JUnit
 * temporary folder, starts the server and joins player Ada. A test runs one command as Ada and,
 * for delayed work, a later tick command. It then asserts the exact messages and console warnings
 * in the order they appear.
 */
package app.velnefen.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 17 and 18: the core and flow nodes in a running pack, each graph fired by one pack command and
 * answering its player (core/pack/PackRunTest already runs add, multiply, greater, concat, object/make,
 * variables, repeat, branch and functions outside the server).
 */
class FlowNodesTest {

    /** "/core": one value from each core family, joined into one message. */
    static final String CORE = """
            {"graph": {
              "t": {"type": "mcjavapaperplugin/on/command", "exec_out": "m"},
              "m": {"type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                "message": {"subNode": {"type": "core/array/join", "inputs": {"separator": " | ", "list": {"subNode": {
                  "type": "core/array/make", "inputs": {
                    "logic": {"subNode": {"type": "core/logic/and", "inputs": {
                      "a": {"subNode": {"type": "core/logic/xor", "inputs": {"a": "yes", "b": "0"}}},
                      "b": {"subNode": {"type": "core/logic/not", "inputs": {"value": ""}}}}}},
                    "json": {"subNode": {"type": "core/convert/to-json", "inputs": {"value": {"subNode": {
                      "type": "core/object/set", "inputs": {"key": "c", "value": "x", "object": {"subNode": {
                        "type": "core/convert/from-json", "inputs": {"json": "{\\"a\\": {\\"b\\": 2}}"}}}}}}}}},
                    "path": {"subNode": {"type": "core/object/get", "inputs": {"path": "a.b", "object": {"subNode": {
                      "type": "core/convert/from-json", "inputs": {"json": "{\\"a\\": {\\"b\\": 2}}"}}}}}},
                    "list": {"subNode": {"type": "core/array/join", "inputs": {"separator": "-", "list": {"subNode": {
                      "type": "core/array/remove-at", "inputs": {"index": "0", "list": {"subNode": {
                        "type": "core/array/append", "inputs": {"item": "d", "list": {"subNode": {
                          "type": "core/string/split", "inputs": {"text": "a,b,c", "separator": ","}}}}}}}}}}}},
                    "text": {"subNode": {"type": "core/string/uppercase", "inputs": {"text": {"subNode": {
                      "type": "core/string/substring", "inputs": {"text": "  velnefen", "from": "2", "to": "6"}}}}}},
                    "number": {"subNode": {"type": "core/convert/to-number", "inputs": {"value": "abc"}}},
                    "duration": {"subNode": {"type": "core/time/duration", "inputs": {"text": "1h 30m"}}},
                    "year": {"subNode": {"type": "core/time/format", "inputs": {"millis": "1000000000000", "pattern": "yyyy"}}},
                    "order": {"subNode": {"type": "core/compare/less-equals", "inputs": {"left": "10", "right": "9"}}},
                    "math": {"subNode": {"type": "core/math/clamp", "inputs": {"value": {"subNode": {
                      "type": "core/math/divide", "inputs": {"a": "5", "b": "0"}}}, "min": "1", "max": "3"}}}}}}}}}}}
            }}""";

    /**
     * "/flow": a sequence that loops over a list, draws a random pin whose only weight is on "hit",
     * then waits 100 ms (two ticks) before it logs and tells the player what the data nodes hold.
     * "pair" is read once before the loop publishes, and again at every turn.
     */
    static final String FLOW = """
            {"graph": {
              "t":    {"type": "mcjavapaperplugin/on/command", "exec_out": "pre"},
              "pre":  {"type": "core/var/set", "inputs": {"name": "before", "value": {"cable": "pair"}}, "exec_out": "seq"},
              "pair": {"type": "core/string/concat", "inputs": {"a": {"cable": "each:item"}, "b": {"cable": "each:index"}}},
              "seq":  {"type": "core/flow/sequence", "exec_outs": {"first": "each", "second": "pick", "third": "wait"}},
              "each": {"type": "core/flow/foreach", "inputs": {"list": {"subNode": {"type": "core/string/split",
                         "inputs": {"text": "x,y,z", "separator": ","}}}},
                       "exec_outs": {"body": "push", "done": "seen"}},
              "push": {"type": "core/array/push", "inputs": {"name": "seen", "element": {"cable": "pair"}}},
              "seen": {"type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                         "message": {"subNode": {"type": "core/var/get", "inputs": {"name": "seen"}}}}},
              "pick": {"type": "core/flow/random", "inputs": {"miss": "0", "hit": "2"},
                       "exec_outs": {"miss": "no", "hit": "yes"}},
              "no":   {"type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"}, "message": "missed"}},
              "yes":  {"type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"}, "message": "hit"}},
              "wait": {"type": "core/flow/delay", "inputs": {"millis": "100"}, "exec_out": "log"},
              "log":  {"type": "core/debug/log", "inputs": {"level": "WARN", "message": {"subNode": {"type": "core/array/join",
                         "inputs": {"separator": " ", "list": {"subNode": {"type": "core/array/make", "inputs": {
                           "s": {"subNode": {"type": "core/data/string", "data": {"value": "waited"}}},
                           "n": {"subNode": {"type": "core/data/number", "inputs": {"value": "2.0"}}},
                           "b": {"subNode": {"type": "core/data/boolean", "data": {"value": "on"}}}}}}}}}},
                       "exec_out": "done"},
              "done": {"type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"},
                         "message": {"cable": "log:message"}}}
            }}""";

    /**
     * "/oops": a random node with no weight above zero, a call to a function nobody defines, and a
     * loop asked for more than the limit, which stops the run before "after".
     */
    static final String OOPS = """
            {"graph": {
              "t":     {"type": "mcjavapaperplugin/on/command", "exec_out": "seq"},
              "seq":   {"type": "core/flow/sequence", "exec_outs": {"a": "pick", "b": "call", "c": "loop", "d": "after"}},
              "pick":  {"type": "core/flow/random", "inputs": {"only": "-1"}, "exec_outs": {"only": "after"}},
              "call":  {"type": "core/fn/call", "data": {"target": "ghost"}, "exec_out": "after"},
              "loop":  {"type": "core/flow/repeat", "inputs": {"count": "100001"}, "exec_outs": {"body": "after", "done": "after"}},
              "after": {"type": "mcjavapaperplugin/player/send-message", "inputs": {"player": {"cable": "t:player"}, "message": "after"}}
            }}""";

    /**
     * JUnit injects a new empty folder for each test method, so every server() call writes its
     * pack into a clean tree and nothing carries over between tests.
     */
    @TempDir
    Path dir;

    /**
     * The command files are named core, flow and oops, which match the /core, /flow and /oops that
     * the tests send. All files are written before start(), and each test closes the returned
     * server in its try-with-resources block.
     */
    private TestServer server() {
        TestServer server = new TestServer(dir);
        server.write("packs/fl/pack.json", "{\"id\": \"fl\", \"formatVersion\": 1}");
        server.write("packs/fl/content/commands/core.json", CORE);
        server.write("packs/fl/content/commands/flow.json", FLOW);
        server.write("packs/fl/content/commands/oops.json", OOPS);
        server.start();
        // Ada must be online for the "as Ada" commands, because every graph wires its reply to the
        // trigger's player pin.
        server.run("join Ada");
        return server;
    }

    @Test
    void theCoreFamiliesComputeInARunningPack() {
        try (TestServer server = server()) {
            // Worked values in make order: xor of "yes" and "0" with not of "" gives true;
            // from-json plus set c gives the object; path a.b reads 2; split a,b,c, append d,
            // remove index 0 and join with - gives b-c-d; substring 2 to 6 of "  velnefen" is
            // "veln", uppercased to VELN; "abc" converts to 0; 1h 30m is 90 × 60000 = 5400000 ms;
            // 1000000000000 ms formats as year 2001; 10 <= 9 is false; and 5 / 0 clamped to 1..3
            // comes out as 1.
            assertEquals("[Ada] message: true | {\"a\":{\"b\":2},\"c\":\"x\"} | 2 | b-c-d | VELN | 0 | 5400000 | 2001 | false | 1",
                    server.run("as Ada /core"));
        }
    }

    @Test
    void aSequenceLoopsDrawsAndWaitsTwoTicksBeforeItGoesOn() {
        try (TestServer server = server()) {
            // The command's reply holds only what runs before the delay. The loop's done branch
            // sends the pushed item+index pairs x0, y1 and z2. Then the random node, whose only
            // positive weight is on hit, sends "hit". Nothing from the log branch appears yet.
            assertEquals("""
                    [Ada] message: [x0, y1, z2]
                    [Ada] message: hit""", server.run("as Ada /flow"));
            // The delayed branch shows up only after the tick command. WARN is printed as WARNING,
            // the data nodes turn "2.0" into 2 and "on" into true, and done repeats the log node's
            // message output word for word.
            assertEquals("""
                    [console] log WARNING VelneFen: [fl] [fl:flow] log core/debug/log waited 2 true
                    [Ada] message: waited 2 true""", server.run("tick 1"));
        }
    }

    @Test
    void badFlowWarnsAndALoopPastTheLimitStopsTheRun() {
        try (TestServer server = server()) {
            // All three problems come out as warnings, and no "after" message is sent. The random
            // node with weight -1 follows no pin. The call to the undefined "ghost" is skipped
            // without reaching its exec_out. A count of 100001, one over the 100000 limit, stops
            // the whole run, so the sequence never gets to its last pin d.
            assertEquals("""
                    [console] log WARNING VelneFen: [fl] [fl:oops] pick core/flow/random has no exec pin with a weight above zero, \
                    so nothing follows it
                    [console] log WARNING VelneFen: [fl] [fl:oops] call core/fn/call calls "ghost", which no core/fn/define node \
                    in this graph declares: call skipped
                    [console] log WARNING VelneFen: [fl] [fl:oops] run stopped: loop core/flow/repeat asked for 100001 iterations, \
                    more than the 100000 a single loop may run: check what is wired to its count""", server.run("as Ada /oops"));
        }
    }
}
