package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.platform.EventHandle;

/** Reactions to the thing that started the run. */
final class EventNodes {
  private EventNodes() {}

  static void register(NodeRegistry registry) {
    registry.flow(
        "mcjavapaperplugin/event/cancel",
        ctx -> {
          // Only cancellable triggers attach an EventHandle to the run.
          EventHandle handle = ctx.run == null ? null : ctx.run.attachment(EventHandle.class);
          if (handle == null) {
            ctx.log(
                "WARN",
                "nothing that can be cancelled started this graph, so this node did nothing:"
                    + " only the triggers whose description says \"cancellable\" carry an event");
          } else if (handle.cancelled()) {
            // Already cancelled: a second node asking again has nothing left to do.
          } else if (!NodeSupport.allowed(ctx, "event.cancel")) {
            // Not allowed: the event is left as it is.
          } else if (!handle.cancel()) {
            // cancel() returns false once the event has passed, so the node warns instead of
            // failing.
            ctx.log(
                "WARN",
                handle.what()
                    + " is already over, so this node did nothing: cancelling only works before the"
                    + " first delay, and before a node that had to move to the game's thread"
                    + " (taking items, setting a slot, spawning a mob)");
          }
          // Every branch emits, so the flow continues whether or not the event was cancelled.
          ctx.emit();
        });
  }
}
