/*
 * Tests packs end to end. Each pack is written under the JUnit temp folder, and once also copied
 * into a zip. PackReader reads it, GraphCompiler compiles it against the shipped pin table with
 * the core and flow nodes registered, and a Run executes it on a stub runtime. The first test
 * checks the values each node published after one run. The second checks which manifests and
 * folders the reader refuses, that an over-deep nested sub-node only warns, and how the compiler
 * treats an unknown type and links to nodes that are not in the graph.
 */
package app.velnefen.core.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.velnefen.core.graph.CompileException;
import app.velnefen.core.graph.CompiledGraph;
import app.velnefen.core.graph.GraphCompiler;
import app.velnefen.core.graph.Input;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.PinTable;
import app.velnefen.core.graph.Run;
import app.velnefen.core.graph.Runtime;
import app.velnefen.core.graph.Scheduler;
import app.velnefen.core.graph.Services;
import app.velnefen.nodes.core.CoreNodes;
import app.velnefen.nodes.flow.FlowPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pack read by PackReader, compiled against the shipped pin table and run through the core nodes. */
class PackRunTest {

    /**
     * "main" adds the loop indexes 0..2 into total, branches on total > 2, greets its argument,
     * calls "double" on the total and keeps both in an object made inside a wire.
     */
    private static final String SYSTEM = """
            {"graph": {
              "start": {"type": "core/fn/define", "data": {"name": "main"}, "exec_out": "loop"},
              "loop":  {"type": "core/flow/repeat", "inputs": {"count": "3"},
                        "exec_outs": {"body": "sum", "done": "check"}},
              "sum":   {"type": "core/var/set", "inputs": {"name": "total", "value": {"subNode": {
                          "type": "core/math/add", "inputs": {
                            "a": {"subNode": {"type": "core/var/get", "inputs": {"name": "total", "fallback": "0"}}},
                            "b": {"cable": "loop:index"}}}}}},
              "check": {"type": "core/flow/branch", "inputs": {"condition": {"subNode": {
                          "type": "core/compare/greater", "inputs": {
                            "left": {"subNode": {"type": "core/var/get", "inputs": {"name": "total"}}},
                            "right": "2"}}}},
                        "exec_outs": {"true": "greet", "false": "sulk"}},
              "greet": {"type": "core/var/set", "inputs": {"name": "greeting", "value": {"subNode": {
                          "type": "core/string/concat", "inputs": {"a": "Hello, ", "b": {"cable": "start"}}}}},
                        "exec_out": "call"},
              "sulk":  {"type": "core/var/set", "inputs": {"name": "greeting", "value": "no"}},
              "call":  {"type": "core/fn/call", "data": {"target": "double"},
                        "inputs": {"n": {"subNode": {"type": "core/var/get", "inputs": {"name": "total"}}}},
                        "exec_out": "save"},
              "save":  {"type": "core/var/set", "inputs": {"name": "profile", "value": {"subNode": {
                          "type": "core/object/make", "inputs": {"who": {"cable": "start"}, "double": {"cable": "call:out0"}}}}}},
              "dbl":   {"type": "core/fn/define", "data": {"name": "double"}, "exec_out": "ret"},
              "ret":   {"type": "core/fn/return", "inputs": {"result": {"subNode": {
                          "type": "core/math/multiply", "inputs": {"a": {"cable": "dbl:arg0"}, "b": "2"}}}}}
            }}""";

    @TempDir
    Path dir;

    @Test
    void readsCompilesAndRunsAPackFromAFolderAndAZip() throws Exception {
        // The folder holds only pack.json and content/systems/main.json, the two files copied into
        // the zip below.
        Path folder = pack("demo", "{\"id\": \"demo\", \"formatVersion\": 1}", SYSTEM);
        Path zip = dir.resolve("demo.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String file : List.of("pack.json", "content/systems/main.json")) {
                // Entries sit under a top-level demo/ folder, so the reader is expected to find
                // the manifest one level down inside the archive.
                out.putNextEntry(new ZipEntry("demo/" + file));
                out.write(Files.readAllBytes(folder.resolve(file)));
            }
        }
        PinTable table = PinTable.shipped();
        NodeRegistry registry = registry();
        // Every type the registry knows must also appear in the pin table the graph is compiled
        // against.
        assertTrue(table.types().containsAll(registry.types()), "every core and flow node has pins");

        // Both sources must give the same pack and the same run results.
        for (Path source : List.of(folder, zip)) {
            Pack pack = PackReader.read(source);
            assertEquals("demo", pack.id());
            CompiledGraph graph = GraphCompiler.compile(pack.entity("systems", "main").graph, registry, table);
            assertEquals(List.of(), graph.warnings());

            List<String> log = new ArrayList<>();
            Run run = new Run(runtime(log), "demo:main", graph);
            // Starts at the main definition with one argument, "Ada", which the cables from start
            // carry into greet and save.
            run.start(graph.node("start"), "Ada");

            // The runtime records every log line, so an empty list means nothing was logged during
            // the run.
            assertEquals(List.of(), log);
            // The loop adds indexes 0, 1 and 2 to total, starting from the fallback 0: 0+0=0,
            // 0+1=1, 1+2=3, read back as a double.
            assertEquals(3.0, run.outputsOf(graph.node("sum")).get(0));
            assertEquals("Hello, Ada", run.outputsOf(graph.node("greet")).get(0));
            // total is 3, which is over 2, so the true branch greets and then calls double, whose
            // return is 3 × 2 = 6.0.
            assertEquals(6.0, run.outputsOf(graph.node("call")).get(0));
            assertEquals(Map.of("who", "Ada", "double", 6.0), run.outputsOf(graph.node("save")).get(0));
            // With the true branch taken, the false branch's node never ran.
            assertFalse(run.hasPublished(graph.node("sulk")));
        }
    }

    @Test
    void refusesBadManifestsAndUnknownNodesAndDropsCablesToMissingNodes() throws Exception {
        // These are a manifest that is not an object, JSON cut short, an id containing a space,
        // and an unsupported format version.
        for (String manifest : List.of("[1]", "{\"id\": ", "{\"id\": \"no spaces\"}", "{\"id\": \"x\", \"formatVersion\": 2}")) {
            // All four reuse the folder "bad": createDirectories accepts an existing folder, and
            // writeString overwrites both files each time.
            assertThrows(PackException.class, () -> PackReader.read(pack("bad", manifest, "{}")), manifest);
        }
        // A folder with no pack.json at all is also refused.
        assertThrows(PackException.class, () -> PackReader.read(Files.createDirectories(dir.resolve("empty"))));
        // Sub-nodes nested far past the depth bound read as empty with a warning, and the pack still loads.
        String nested = "{\"subNode\": {\"type\": \"core/math/abs\", \"inputs\": {\"value\": ".repeat(100_000) + "1" + "}}}".repeat(100_000);
        // The nested text is balanced JSON: each repeated opening of subNode, type and inputs is
        // matched by one closing "}}}" after the innermost value 1.
        Pack deep = PackReader.read(pack("deep", "{\"id\": \"deep\", \"formatVersion\": 1}",
                "{\"graph\": {\"m\": {\"type\": \"core/math/abs\", \"inputs\": {\"value\": " + nested + "}}}}"));
        assertTrue(deep.warnings.stream().anyMatch(w -> w.contains("more than 64 levels deep")), deep.warnings::toString);

        CompileException unknown = assertThrows(CompileException.class,
                () -> compile("{\"graph\": {\"a\": {\"type\": \"core/nope\"}}}"));
        // The exception names the node type the registry lacked.
        assertEquals("core/nope", unknown.nodeType());

        CompiledGraph dangling = compile("""
                {"graph": {"a": {"type": "core/math/abs", "inputs": {"value": {"cable": "ghost"}}, "exec_out": "gone"}}}""");
        // The cable to "ghost" is dropped and the input is left empty.
        assertInstanceOf(Input.Empty.class, dangling.node("a").inputs[0]);
        // The exec link to "gone" is dropped too, so exec slot 0 has no targets.
        assertEquals(0, dangling.node("a").execAt(0).length);
        // There is one warning per dropped link: the cable and the exec link.
        assertEquals(2, dangling.warnings().size());
        assertTrue(dangling.warnings().stream().allMatch(w -> w.contains("not in this graph")), dangling.warnings()::toString);
    }

    /**
     * Reads a one-system pack from the folder "g" and compiles its main system; reader and compile
     * exceptions reach the caller.
     */
    private CompiledGraph compile(String system) throws Exception {
        Pack pack = PackReader.read(pack("g", "{\"id\": \"g\", \"formatVersion\": 1}", system));
        return GraphCompiler.compile(pack.entity("systems", "main").graph, registry(), PinTable.shipped());
    }

    /**
     * Writes pack.json with the given manifest text and one system as content/systems/main.json,
     * then returns the pack's root folder.
     */
    private Path pack(String name, String manifest, String system) throws IOException {
        Path root = Files.createDirectories(dir.resolve(name));
        Files.writeString(root.resolve("pack.json"), manifest);
        Files.writeString(Files.createDirectories(root.resolve("content/systems")).resolve("main.json"), system);
        return root;
    }

    private static NodeRegistry registry() {
        NodeRegistry registry = new NodeRegistry();
        CoreNodes.register(registry);
        FlowPackage.register(registry);
        return registry;
    }

    /** A host with no scheduler or services that keeps every line logged. */
    private static Runtime runtime(List<String> log) {
        // Gives a stub host: nodes that ask for the scheduler or services get null, and each log
        // line is kept as its level, a space, then the message.
        return new Runtime() {
            @Override public Scheduler scheduler() { return null; }
            @Override public Services services() { return null; }
            @Override public void log(String level, String message) { log.add(level + " " + message); }
        };
    }
}
