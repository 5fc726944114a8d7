/*
 * Registers one flow node that sends a named event with a payload through the run's LinkService.
 * The node emits a single boolean: false for every early stop, otherwise whatever the link
 * reports.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.FlowContext;
import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Services;
import app.velnefen.core.value.Values;
import app.velnefen.link.LinkService;

import java.util.LinkedHashMap;
import java.util.Map;

/** {@code mcjavapaperplugin/net/...}: sends named events through the link service. */
final class NetNodes {
  static final String CAPABILITY = "net.event";

  private NetNodes() {
  }

  static void register(NodeRegistry r) {
    r.flow("mcjavapaperplugin/net/emit", ctx -> {
      String event = Values.asString(ctx.input(0), "").trim();
      // A blank or missing name stops the node before the capability check, so only the name
      // warning is logged.
      if (event.isEmpty()) {
        ctx.log("WARN", "this node has no event name, so nothing was sent");
        ctx.emit(new Pins(false));
        return;
      }
      if (!NodeSupport.allowed(ctx, CAPABILITY)) {
        ctx.emit(new Pins(false));
        return;
      }
      LinkService link = link(ctx);
      if (link == null) {
        ctx.emit(new Pins(false));
        return;
      }
      // The result pin carries whatever link.emit returns for this event and payload.
      ctx.emit(new Pins(link.emit(event, payload(ctx.input(1)))));
    });
  }

  private static LinkService link(FlowContext ctx) {
    Services services =
        ctx.runtime() == null ? null : ctx.runtime().services();
    return services == null ? null : services.get(LinkService.class);
  }

  private static Map<String, Object> payload(Object data) {
    Map<String, Object> out = new LinkedHashMap<>();
    // Null data sends an empty payload.
    if (data == null) {
      return out;
    }
    // Map keys are turned into strings and null keys are dropped. Keys that collide after
    // conversion, such as 1 and "1", keep the value seen last.
    if (data instanceof Map<?, ?> m) {
      for (Map.Entry<?, ?> e : m.entrySet()) {
        if (e.getKey() != null) out.put(String.valueOf(e.getKey()), e.getValue());
      }
      return out;
    }
    // Any other value is wrapped under "value", so 42 becomes {value=42}.
    out.put("value", data);
    return out;
  }
}
