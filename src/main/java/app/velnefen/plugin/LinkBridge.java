package app.velnefen.plugin;

import java.util.Map;

/**
 * Carries events that arrive from the panel onto the server's global thread, for the graphs that
 * listen for them.
 */
public final class LinkBridge {

  private final java.util.function.Supplier<PackRegistry> registry;
  private final app.velnefen.core.graph.Scheduler scheduler;

  public LinkBridge(java.util.function.Supplier<PackRegistry> registry,
                    app.velnefen.core.graph.Scheduler scheduler) {
    if (registry == null || scheduler == null) {
      throw new IllegalArgumentException("the bridge needs a registry and a scheduler");
    }
    this.registry = registry;
    this.scheduler = scheduler;
  }

  /**
   * Hands one event to every graph listening for {@code mcjavapaperplugin/on/event} whose runtime
   * has the {@code net.event} capability, with the name and a frozen copy of the payload. Nothing is
   * scheduled when nothing listens.
   */
  public void onPanelEvent(String name, Map<String, Object> payload) {
    if (name == null || name.isEmpty()) { return; }
    // Checked once here so that nothing is queued when no graph listens; the list is fetched again
    // on the global thread because the registry may change in between.
    if (registry.get().listeners("mcjavapaperplugin/on/event").isEmpty()) { return; }
    // Map.copyOf throws on a null key or value in the payload.
    Map<String, Object> frozen = payload == null ? Map.of() : Map.copyOf(payload);
    // Graphs run on the global thread.
    scheduler.runGlobal(() -> {
      for (LoadedEntity entity : registry.get().listeners("mcjavapaperplugin/on/event")) {
        // Entities without a runtime, or whose runtime lacks net.event, are skipped even though
        // they listen.
        if (entity.runtime == null || !entity.runtime.services().capability("net.event")) { continue; }
        Runs.fire(entity, "mcjavapaperplugin/on/event", name, frozen);
      }
    });
  }
}
