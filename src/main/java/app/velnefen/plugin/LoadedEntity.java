package app.velnefen.plugin;

import app.velnefen.core.graph.CompiledGraph;
import app.velnefen.core.pack.ContentEntity;
import app.velnefen.core.ui.GuiSpec;
import app.velnefen.core.ui.ItemSpec;
import app.velnefen.platform.PackRuntime;

/** One entity from one pack, ready to run. */
public final class LoadedEntity {

  public final String packId;
  public final ContentEntity entity;
  /** Null when the graph failed to compile; see {@link #failure}. */
  public final CompiledGraph graph;
  /** Non-null when the graph did not compile. */
  public final String failure;
  /** May be null when there is no runtime. */
  public final PackRuntime runtime;
  /** Null when there is no gui. */
  public final GuiSpec gui;
  /** Null when there is no item. */
  public final ItemSpec item;

  /** The declared arguments, read once and then cached. */
  private volatile CommandArgs declaredArguments;

  LoadedEntity(String packId, ContentEntity entity, CompiledGraph graph, String failure,
               PackRuntime runtime, GuiSpec gui, ItemSpec item) {
    this.packId = packId;
    this.entity = entity;
    this.graph = graph;
    this.failure = failure;
    this.runtime = runtime;
    this.gui = gui;
    this.item = item;
  }

  /** {@code pack:id}: unique across the server, which bare ids are not. */
  public String qualifiedId() { return packId + ":" + entity.id; }

  /** True when there is a runnable graph. False only on compile failure. */
  public boolean runnable() { return graph != null; }

  /** True when the graph has a trigger of this type. */
  public boolean listensTo(String triggerType) {
    // A missing graph, after a failed compile, never listens to anything.
    return graph != null && !graph.triggersOf(triggerType).isEmpty();
  }

  /* ------------------------------ commands ------------------------------ */

  /**
   * The command named by a {@code command} entity's {@code name} (its id when unset): trimmed,
   * lowercase, without leading slashes. Null for other kinds, or when the name is empty or holds
   * a space.
   */
  public String commandLabel() {
    if (!"command".equals(entity.kind)) { return null; }
    // The id is used when name is unset; a name of "/Spawn " becomes "spawn", and "//" becomes
    // empty and gives null.
    String name = entity.string("name", entity.id);
    if (name == null) { return null; }
    name = name.trim().toLowerCase(java.util.Locale.ROOT);
    while (name.startsWith("/")) { name = name.substring(1); }
    if (name.isEmpty() || name.indexOf(' ') >= 0) { return null; }
    return name;
  }

  /** The permission its command asks of a sender, or null for none. */
  public String permission() {
    String value = entity.string("permission", null);
    // A blank permission counts as none, and a set one is trimmed.
    return value == null || value.trim().isEmpty() ? null : value.trim();
  }

  /** The one-liner shown in /help and to tab completion; a missing one falls back to the qualified id. */
  public String description() {
    String description = entity.string("description", null);
    // Only a missing description falls back; an empty one is shown as empty.
    return description == null ? qualifiedId() : description;
  }

  /** The entity's declared {@code arguments}, read once and kept. */
  public CommandArgs arguments() {
    // Two threads may both read the arguments at once; each gets an equal result and the last one
    // written is kept.
    CommandArgs held = declaredArguments;
    if (held == null) {
      held = CommandArgs.of(entity.list("arguments"));
      declaredArguments = held;
    }
    return held;
  }

  @Override
  public String toString() {
    return "LoadedEntity[" + qualifiedId() + " " + entity.kind + (failure == null ? "" : " FAILED") + "]";
  }
}
