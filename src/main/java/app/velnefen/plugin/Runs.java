/*
 * Starts graph runs for a loaded entity in three ways: by trigger type, for one given trigger
 * node, or as a call of a named function that returns its result pins. newRun builds every run
 * from the entity's runtime, qualified id and graph, and anchors it to the first Bukkit Entity
 * among the pins, if there is one. Throwables from a run are caught and logged through the
 * entity's runtime, so they never reach the caller. A null entity or graph makes each entry point
 * return without running anything.
 */
package app.velnefen.plugin;

import app.velnefen.core.graph.CallFrame;
import app.velnefen.core.graph.CompiledNode;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.nodes.flow.FnNodes;
import app.velnefen.platform.EventHandle;

import java.util.List;

import org.bukkit.entity.Entity;

public final class Runs {

    /**
     * Handed to each new Run as its depth limit.
     */
    public static final int MAX_DEPTH = 512;

    private Runs() {
    }

    public static void fire(LoadedEntity entity, String triggerType, Object... pins) {
        fire(entity, triggerType, null, pins);
    }

    public static void fireInEvent(LoadedEntity entity, String triggerType, EventHandle event,
                                   Object... pins) {
        fire(entity, triggerType, event, pins);
    }

    public static void fireOne(LoadedEntity entity, CompiledNode trigger, Object... pins) {
        fireOneWith(entity, trigger, null, null, pins);
    }

    /**
     * Runs a single trigger node. The attachment is added only when both its type and its value
     * are given, and fireOne passes neither.
     */
    public static <T> void fireOneWith(LoadedEntity entity, CompiledNode trigger,
                                       Class<T> attachmentType, T attachment, Object... pins) {
        if (entity == null || entity.graph == null || trigger == null) {
            return;
        }
        Run run = newRun(entity, anchorOf(pins));
        if (attachmentType != null && attachment != null) {
            run.attach(attachmentType, attachment);
        }
        try {
            run.start(trigger, new Pins(pins));
        } catch (Throwable failure) {
            entity.runtime.log("error", entity.qualifiedId() + " could not run "
                    + trigger.type, failure);
        }
    }

    /**
     * Each trigger of the type gets its own Run, but all of them share one Pins built from the
     * arguments. When an event handle is present it is attached to each run under EventHandle. A
     * failure is logged and the loop moves on to the next trigger.
     */
    private static void fire(LoadedEntity entity, String triggerType, EventHandle event,
                             Object... pins) {
        if (entity == null || entity.graph == null) {
            return;
        }
        List<CompiledNode> triggers = entity.graph.triggersOf(triggerType);
        if (triggers.isEmpty()) {
            return;
        }
        Pins published = new Pins(pins);
        Object anchor = anchorOf(pins);
        for (CompiledNode trigger : triggers) {
            Run run = newRun(entity, anchor);
            if (event != null) {
                run.attach(EventHandle.class, event);
            }
            try {
                run.start(trigger, published);
            } catch (Throwable failure) {
                entity.runtime.log("error", entity.qualifiedId()
                        + " could not run " + triggerType, failure);
            }
        }
    }

    /**
     * Returns Pins.EMPTY in five cases: the entity, graph or name is missing; the graph has no
     * entry for the name, which also logs a warning; the run reports itself aborted; or the run
     * throws.
     */
    public static Pins call(LoadedEntity entity, String function, Pins arguments) {
        if (entity == null || entity.graph == null || function == null || function.isEmpty()) {
            return Pins.EMPTY;
        }
        CompiledNode entry = FnNodes.entryPoint(entity.graph, function);
        if (entry == null) {
            entity.runtime.log("warn", entity.qualifiedId()
                    + " asks for the function \"" + function
                    + "\", which its graph does not declare: nothing ran");
            return Pins.EMPTY;
        }
        Pins passed = arguments == null ? Pins.EMPTY : arguments;
        Run run = newRun(entity, anchorOf(passed.values));
        // The frame carries the arguments, and its result() is what a successful call returns.
        CallFrame frame = new CallFrame(function, null, passed);
        run.pushCall(frame);
        // Checked right after pushCall and before anything is published, so an aborted run returns
        // before the entry node starts.
        if (run.aborted()) {
            return Pins.EMPTY;
        }
        try {
            run.publish(entry, passed);
            run.followAll(entry);
        } catch (Throwable failure) {
            entity.runtime.log("error", entity.qualifiedId()
                    + " could not run \"" + function + "\"", failure);
            return Pins.EMPTY;
        } finally {
            run.popCall();
        }
        return run.aborted() ? Pins.EMPTY : frame.result();
    }

    private static Run newRun(LoadedEntity entity, Object anchor) {
        Run run = new Run(entity.runtime, entity.qualifiedId(), entity.graph, MAX_DEPTH);
        run.anchor(anchor);
        return run;
    }

    /**
     * Returns the first pin that is a Bukkit Entity, and null when there are no pins or none is an
     * entity; e.g. pins (0.5, player) anchor to the player.
     */
    private static Object anchorOf(Object[] pins) {
        if (pins == null) {
            return null;
        }
        for (Object pin : pins) {
            if (pin instanceof Entity e) {
                return e;
            }
        }
        return null;
    }
}
