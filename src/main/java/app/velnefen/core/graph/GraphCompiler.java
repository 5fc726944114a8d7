package app.velnefen.core.graph;

import app.velnefen.core.pack.GraphSpec;
import app.velnefen.core.pack.InputSpec;
import app.velnefen.core.pack.NodeSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves a parsed {@link GraphSpec} into a {@link CompiledGraph}.
 *
 * Every node type must have a registered handler and a pin table entry (hard error
 * otherwise); every id referenced by an exec/data pin must exist (soft warning, the
 * reference is dropped). Pin names are resolved to slots here through the
 * {@link PinTable}.
 */
public final class GraphCompiler {

    private GraphCompiler() {
    }

    /**
     * Annotation node types that are never part of a program's logic: comments,
     * notes, frames and sticky notes. The compiler skips them.
     */
    public static final Set<String> ANNOTATION_TYPES =
            Set.of("comment", "note", "frame", "sticky");

    /**
     * A null registry is a hard error, while a null spec compiles to an empty graph and a null
     * table reads as empty.
     */
    public static CompiledGraph compile(GraphSpec spec, NodeRegistry registry, PinTable table) throws CompileException {
        if (registry == null) {
            throw new CompileException("a node registry is required to compile a graph");
        }
        PinTable pins = table == null ? PinTable.empty() : table;
        Map<String, NodeSpec> raw = spec == null || spec.nodes == null
                ? Collections.emptyMap() : spec.nodes;

        List<String> warnings = new ArrayList<>();
        Map<String, CompiledNode> compiled = new LinkedHashMap<>();
        // Each node's exec pins by slot, so an edge can be filed by name on the way in.
        Map<String, List<String>> execPins = new LinkedHashMap<>();
        Set<String> usedTypes = new LinkedHashSet<>();

        // Pass 1 builds every node before any wiring is done, so pass 2 can resolve references to
        // nodes that come later in the map.
        for (Map.Entry<String, NodeSpec> e : raw.entrySet()) {
            NodeSpec node = e.getValue();
            // A node with a missing or blank type is skipped with a warning, not rejected, so the
            // rest of the graph still compiles.
            if (node == null || node.type == null || node.type.trim().isEmpty()) {
                warnings.add("node " + e.getKey() + " has no type, skipped");
                continue;
            }
            // Annotations carry no logic: drop them before any registry or pin validation.
            if (isAnnotation(node.type)) {
                continue;
            }
            if (!registry.has(node.type)) {
                // An unregistered type aborts the whole compile; the node is never skipped.
                throw CompileException.unknownType(node.type, node.id);
            }
            PinTable.Entry entry = pins.of(node.type);
            if (entry == null) {
                // A type this runtime runs but cannot place the pins of is a hard error too.
                throw new CompileException("node " + node.id + " is a \"" + node.type
                        + "\", which this runtime can run but cannot place the pins of: the pin table has no entry for it,"
                        + " and a graph names its pins");
            }
            // A width covers both the declared pins and any position-only key the graph uses.
            List<String> out = execPinsOf(node, entry);
            execPins.put(node.id, out);
            // Each pin array is sized by widthOf, so position-only keys such as "out2" still get a
            // slot.
            compiled.put(node.id, new CompiledNode(node.id, node.type,
                    widthOf(out, node.exec.keySet()), widthOf(inputPinsOf(node, entry), node.inputs.keySet()),
                    registry.isFlow(node.type), registry.isTrigger(node.type), false,
                    registry.pureOf(node.type), registry.flowOf(node.type), node.data));
            usedTypes.add(node.type);
        }

        Map<String, List<CompiledNode>> triggers = new LinkedHashMap<>();

        // Pass 2: resolve references. Dangling ids are warnings, never crashes.
        for (NodeSpec node : raw.values()) {
            if (node == null) {
                continue;
            }
            CompiledNode cn = compiled.get(node.id);
            if (cn == null) {
                continue; // skipped in pass 1 or stripped as an annotation: no node to wire.
            }
            List<String> out = execPins.get(node.id);
            for (Map.Entry<String, List<String>> pin : node.exec.entrySet()) {
                // The slot comes from the same list pass 1 sized the array from, so a declared
                // name always lands in range.
                int slot = slotOf(out, pin.getKey());
                if (slot < 0 || slot >= cn.execCount()) {
                    // A key that names no output cannot be placed: report it and drop it.
                    warnings.add(label(node) + " has an exec pin \"" + pin.getKey() + "\", which this node"
                            + " type does not declare and whose name says nothing about where it goes: dropped");
                    continue;
                }
                // If two keys map to the same slot, the later key overwrites the earlier one's
                // targets.
                cn.wireExec(slot, resolveTargets(node, pin.getKey(), pin.getValue(), compiled, warnings));
            }
            PinTable.Entry entry = pins.of(node.type);
            // For an instance-pin node the names come from the graph's own keys, so the slots
            // follow key order.
            List<String> named = inputPinsOf(node, entry);
            cn.namePins(named);
            for (Map.Entry<String, InputSpec> pin : node.inputs.entrySet()) {
                int slot = slotOf(named, pin.getKey());
                if (slot < 0 || slot >= cn.inputCount()) {
                    warnings.add(label(node) + " has an input pin \"" + pin.getKey() + "\", which this node"
                            + " type does not declare and whose name says nothing about where it goes: dropped");
                    continue;
                }
                cn.wireInput(slot, toInput(node, pin.getKey(), pin.getValue(), compiled,
                        pins, registry, usedTypes, warnings));
            }
            // Any slot the graph never wired becomes Empty, so the inputs array holds no nulls
            // after this pass.
            for (int i = 0; i < cn.inputCount(); i++) {
                if (cn.inputs[i] == null) {
                    cn.wireInput(i, Input.Empty.INSTANCE);
                }
            }
            // Triggers are grouped by type in the order pass 2 reaches them, which is the node map
            // order.
            if (cn.isTrigger()) {
                triggers.computeIfAbsent(cn.type, k -> new ArrayList<>()).add(cn);
            }
        }

        return new CompiledGraph(compiled, triggers, usedTypes, warnings);
    }

    private static Input toInput(NodeSpec owner, String pin, InputSpec spec, Map<String, CompiledNode> compiled,
                                 PinTable pins, NodeRegistry registry, Set<String> usedTypes,
                                 List<String> warnings) {
        if (spec == null || spec instanceof InputSpec.Empty) {
            return Input.Empty.INSTANCE;
        } else if (spec instanceof InputSpec.Literal lit) {
            // A null literal becomes the empty string.
            return new Input.Literal(lit.value() == null ? "" : lit.value());
        } else if (spec instanceof InputSpec.Cable cable) {
            // Cables resolve only against nodes compiled in pass 1; an inline subnode cannot be
            // the target of a cable.
            CompiledNode target = compiled.get(cable.nodeId());
            if (target == null) {
                warnings.add(label(owner) + " input \"" + pin + "\" is wired to node "
                        + cable.nodeId() + ", which is not in this graph: pin left empty");
                return Input.Empty.INSTANCE;
            }
            return new Input.Connection(target, outputIndex(owner, pin, target, cable.output(), pins, warnings));
        } else if (spec instanceof InputSpec.SubNode sub) {
            CompiledNode inline = compileInline(owner, pin, sub, compiled, pins, registry, usedTypes, warnings);
            if (inline == null) {
                return Input.Empty.INSTANCE;
            }
            return new Input.Connection(inline, outputIndex(owner, pin, inline, sub.output(), pins, warnings));
        }
        return Input.Empty.INSTANCE;
    }

    /**
     * Fold a node kept inside a wire into the enclosing node's evaluation: a synthetic
     * {@link CompiledNode} with no exec pins, whose data pins resolve through the same
     * {@link #toInput} a saved node's would. A type this runtime cannot run drops the
     * pin rather than the graph.
     */
    private static CompiledNode compileInline(NodeSpec owner, String pin, InputSpec.SubNode sub,
                                              Map<String, CompiledNode> compiled, PinTable pins,
                                              NodeRegistry registry, Set<String> usedTypes,
                                              List<String> warnings) {
        // Dot-joined ids keep nested subnodes distinct: a pin "x" inside pin "a" of node "n"
        // becomes "n.a.x".
        String id = owner.id + "." + pin;   // path-qualified: survives a second level of nesting.
        // Unlike a top-level node, an unknown type here only empties the pin, and the compile goes
        // on.
        if (sub.type() == null || !registry.has(sub.type())) {
            warnings.add(label(owner) + " input \"" + pin + "\" holds a \"" + sub.type()
                    + "\", which this runtime does not know: pin left empty");
            return null;
        }
        PinTable.Entry entry = pins.of(sub.type());
        if (entry == null) {
            warnings.add(label(owner) + " input \"" + pin + "\" holds a \"" + sub.type()
                    + "\", whose pins this runtime cannot place: pin left empty");
            return null;
        }
        usedTypes.add(sub.type());
        // A stand-in spec so the subnode's pins resolve the way a saved node's do.
        NodeSpec sn = new NodeSpec();
        sn.id = id;
        sn.type = sub.type();
        Map<String, InputSpec> subInputs = sub.inputs() == null ? Map.of() : sub.inputs();
        sn.inputs.putAll(subInputs);
        List<String> named = inputPinsOf(sn, entry);
        // Inline nodes have no exec pins, no flow handler and are not triggers; only the pure
        // handler evaluates them.
        CompiledNode cn = new CompiledNode(id, sub.type(), 0, widthOf(named, subInputs.keySet()), false, false, true,
                registry.pureOf(sub.type()), null, sub.data());
        cn.namePins(named);
        for (Map.Entry<String, InputSpec> inPin : subInputs.entrySet()) {
            int slot = slotOf(named, inPin.getKey());
            if (slot < 0 || slot >= cn.inputCount()) {
                warnings.add(label(sn) + " has an input pin \"" + inPin.getKey() + "\", which this node"
                        + " type does not declare and whose name says nothing about where it goes: dropped");
                continue;
            }
            // Recursion through toInput lets a subnode hold its own subnodes or cables.
            cn.wireInput(slot, toInput(sn, inPin.getKey(), inPin.getValue(), compiled, pins,
                    registry, usedTypes, warnings));
        }
        for (int i = 0; i < cn.inputCount(); i++) {
            if (cn.inputs[i] == null) {
                cn.wireInput(i, Input.Empty.INSTANCE);
            }
        }
        return cn;
    }

    /**
     * The output slot a connection reads from, filed by name. No name reads the first
     * slot; an unknown name falls back to a trailing position, else to the first slot
     * with a warning.
     */
    private static int outputIndex(NodeSpec owner, String pin, CompiledNode target, String output,
                                   PinTable pins, List<String> warnings) {
        // An absent output name reads slot 0 without consulting the table.
        if (output == null || output.isEmpty()) {
            return 0;
        }
        PinTable.Entry entry = pins.of(target.type);
        int slot = entry == null ? -1 : entry.output(output);
        if (slot < 0) {
            int position = positionIn(output);
            // A position taken from the key is returned without any bounds check against the
            // target's outputs.
            if (position >= 0) {
                return position; // the key carries only a position
            }
        }
        if (slot < 0) {
            warnings.add(label(owner) + " input \"" + pin + "\" reads an output \"" + output
                    + "\" that " + target.type + " does not declare: reading its first output instead");
            return 0;
        }
        return slot;
    }

    /** Whether the type is one of the annotation types the compiler skips. */
    public static boolean isAnnotation(String type) {
        return type != null && ANNOTATION_TYPES.contains(type);
    }

    /** A diagnostic label naming the node by both its id and its type. */
    private static String label(NodeSpec node) {
        return node.id + " " + node.type;
    }

    /**
     * The exec pins to index a node by: its declared order for an instance-pin node,
     * its typed order otherwise. A node that declares none still has the one there is.
     */
    private static List<String> execPinsOf(NodeSpec spec, PinTable.Entry entry) {
        if (entry.instancePins()) {
            // An instance-pin node with no exec keys still gets the single default "exec" pin.
            return spec.exec.isEmpty() ? List.of("exec") : List.copyOf(spec.exec.keySet());
        }
        return entry.execOutputs().isEmpty() ? List.of("exec") : entry.execOutputs();
    }

    /** {@link #execPinsOf} for the inputs. */
    private static List<String> inputPinsOf(NodeSpec spec, PinTable.Entry entry) {
        if (entry.instancePins()) {
            return List.copyOf(spec.inputs.keySet());
        }
        return entry.inputs();
    }

    /**
     * File a graph key against a node's declared pins: by declared name, else by the
     * trailing position the key carries, else -1.
     */
    private static int slotOf(List<String> declared, String pin) {
        int slot = declared.indexOf(pin);
        // A declared name wins over the digits in a key, so the declared pin "out2" keeps its own
        // slot.
        return slot >= 0 ? slot : positionIn(pin);
    }

    /** The position a name-less pin key carries, or -1 when it carries none. */
    private static int positionIn(String pin) {
        if (pin == null || pin.isEmpty()) {
            return -1;
        }
        int end = pin.length();
        int at = end;
        // Only trailing digits count: "out12" gives 12, "12a" gives -1, and a key of only digits
        // is read whole.
        while (at > 0 && Character.isDigit(pin.charAt(at - 1))) {
            at--;
        }
        if (at == end) {
            return -1;
        }
        try {
            return Integer.parseInt(pin.substring(at));
        } catch (NumberFormatException tooManyDigits) {
            return -1;
        }
    }

    /**
     * How wide the pin array must be: the declared width at least, and one past every
     * used key that only carries a position, as long as that position lies within the
     * declared and used pins counted together.
     */
    private static int widthOf(List<String> declared, Set<String> used) {
        int width = declared.size();
        int most = declared.size() + used.size();
        for (String pin : used) {
            if (declared.contains(pin)) {
                continue;
            }
            int at = positionIn(pin);
            // Positions are capped by declared plus used counts, so a stray key like "p999" cannot
            // blow up the array. With 2 declared pins and keys {p3}, most is 3, so p3 is ignored
            // and the width stays 2; with keys {p2, q}, most is 4 and the width becomes 3.
            if (at >= width && at < most) {
                width = at + 1;
            }
        }
        return width;
    }

    private static CompiledNode[] resolveTargets(NodeSpec owner, String pin, List<String> ids,
                                                 Map<String, CompiledNode> compiled,
                                                 List<String> warnings) {
        // Dangling ids are dropped one by one, so the remaining targets keep their connector
        // order.
        List<CompiledNode> found = new ArrayList<>(ids.size());
        for (String id : ids) {
            CompiledNode t = compiled.get(id);
            if (t == null) {
                warnings.add(label(owner) + " exec pin \"" + pin + "\" points at node " + id
                        + ", which is not in this graph: that target is dropped");
                continue;
            }
            found.add(t);
        }
        return found.toArray(new CompiledNode[0]);
    }
}
