/*
 * Registers a pure node that looks up one config value of the running pack by a trimmed key. When
 * a value is found it is returned with true; otherwise the node's second input is returned as a
 * fallback, with false. The config service is taken from the run's own services first, and from
 * the installed ones when the run has none.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.graph.Run;
import app.velnefen.core.value.Values;
import app.velnefen.platform.ConfigService;
import app.velnefen.platform.PlatformServices;

/** Nodes that read a pack's config values. */
final class ConfigNodes {
  private ConfigNodes() {}

  static void register(NodeRegistry registry, PlatformServices installed) {
    registry.pure(
        "mcjavapaperplugin/config/get",
        (run, node, inputs) -> {
          String key = Values.asString(inputs.get(0)).trim();
          ConfigService service = service(run, installed);
          // A blank key or a missing service skips the lookup and goes straight to the fallback.
          Object value =
              service == null || key.isEmpty() ? null : service.value(packOf(run), key);
          return value == null
              ? new Pins(inputs.get(1), Boolean.FALSE)
              : new Pins(value, Boolean.TRUE);
        });
  }

  private static ConfigService service(Run run, PlatformServices installed) {
    if (run != null
        && run.runtime != null
        && run.runtime.services() != null) {
      ConfigService found = run.runtime.services().get(ConfigService.class);
      if (found != null) return found;
    }
    return installed == null ? null : installed.get(ConfigService.class);
  }

  private static String packOf(Run run) {
    return run != null && run.runtime != null ? run.runtime.packId() : "";
  }
}
