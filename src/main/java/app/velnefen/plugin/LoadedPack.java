package app.velnefen.plugin;

import app.velnefen.core.pack.Pack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One pack, as loaded. */
public final class LoadedPack {

  /** Where a pack came from. */
  public enum Origin {
    /** A file in the packs folder. */
    FILE,
    /** A whole pack, registered by id. */
    PROJECT,
    /** Contributed by a running plugin. */
    PLUGIN
  }

  public final Pack pack;
  /** The path it was read from. */
  public final Path path;
  public final Origin origin;
  public final List<LoadedEntity> entities;
  /** Permissions granted to the pack. */
  public final Set<String> granted;
  /** Permissions denied to the pack. */
  public final Set<String> denied;

  LoadedPack(Pack pack, Path path, Origin origin, List<LoadedEntity> entities, Set<String> granted, Set<String> denied) {
    this.pack = pack;
    this.path = path;
    this.origin = origin;
    // Copied on entry, so later changes to the caller's lists do not reach the pack, and callers
    // cannot change it.
    this.entities = Collections.unmodifiableList(new ArrayList<>(entities));
    this.granted = Collections.unmodifiableSet(new LinkedHashSet<>(granted));
    this.denied = Collections.unmodifiableSet(new LinkedHashSet<>(denied));
  }

  public String id() { return pack.id(); }

  /** Entities of one kind, in file order. */
  public List<LoadedEntity> ofKind(String kind) {
    List<LoadedEntity> out = new ArrayList<>();
    for (LoadedEntity entity : entities) {
      // A null kind never matches, so entities with no kind are not returned even when null is
      // asked for.
      if (entity.entity.kind != null && entity.entity.kind.equals(kind)) { out.add(entity); }
    }
    return out;
  }

  /** How many entities failed to compile. */
  public int failures() {
    int count = 0;
    // Counts entities that failed to compile, which are the ones runnable() reports false for.
    for (LoadedEntity entity : entities) { if (entity.failure != null) { count++; } }
    return count;
  }

  @Override
  public String toString() {
    return "LoadedPack[" + id() + " " + entities.size() + " entities]";
  }
}
