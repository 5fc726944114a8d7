/*
 * Registers four pure location nodes that build, split, offset and measure Bukkit locations. Each
 * node reads its inputs by pin index and returns fresh Pins, and worldOr supplies the fallback
 * world for building.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;
import app.velnefen.platform.McValues;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** Location nodes: build, split and read positions. */
final class LocationNodes {

  private LocationNodes() {
  }

  static void register(NodeRegistry r) {
    // ---- make (world,x,y,z,yaw,pitch -> location) -----------------------------------------
    r.pure("mcjavapaperplugin/location/make", in -> {
      World world = worldOr(McValues.world(in.get(0)));
      double x = Values.asDouble(in.get(1));
      double y = Values.asDouble(in.get(2));
      double z = Values.asDouble(in.get(3));
      float yaw = Values.asFloat(in.get(4), 0f);
      // Yaw and pitch default to 0, so a node wired only with world and coordinates still builds a
      // location.
      float pitch = Values.asFloat(in.get(5), 0f);
      return new Pins(new Location(world, x, y, z, yaw, pitch));
    });
    // ---- split (location -> world, x, y, z, yaw, pitch) -----------------------------------
    r.pure("mcjavapaperplugin/location/split", in -> {
      Location loc = McValues.location(in.get(0));
      // A missing location still yields six outputs, all null.
      if (loc == null) return new Pins(null, null, null, null, null, null);
      World w = loc.getWorld();
      // A location without a world gives an empty world name. Yaw and pitch are widened to double
      // like the coordinates.
      return new Pins(w == null ? "" : w.getName(), loc.getX(), loc.getY(), loc.getZ(),
          (double) loc.getYaw(), (double) loc.getPitch());
    });
    // ---- offset (location, dx,dy,dz -> location) ------------------------------------------
    r.pure("mcjavapaperplugin/location/offset", in -> {
      Location loc = McValues.location(in.get(0));
      if (loc == null) return new Pins((Object) null);
      // Location.add changes the location in place, so working on a clone leaves the input
      // location untouched.
      Location out = loc.clone();
      out.add(Values.asDouble(in.get(1)), Values.asDouble(in.get(2)), Values.asDouble(in.get(3)));
      return new Pins(out);
    });
    // ---- distance (a,b -> number) ---------------------------------------------------------
    r.pure("mcjavapaperplugin/location/distance", in -> {
      Location a = McValues.location(in.get(0));
      Location b = McValues.location(in.get(1));
      // Gives -1 when either side is missing or the two worlds differ, so Location.distance only
      // sees same-world pairs. For example, (0,64,0) to (3,68,0) gives 5.
      return new Pins(a == null || b == null || a.getWorld() == null
          || !a.getWorld().equals(b.getWorld()) ? -1d : a.distance(b));
    });
  }

  /** A world by name when the pack names one that exists, else the main world, else nothing. */
  private static World worldOr(World named) {
    if (named != null) return named;
    // Takes the first entry of Bukkit.getWorlds(), or null when the server has no worlds.
    return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
  }
}
