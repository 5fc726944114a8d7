// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** A block position of a world; its type lives in the world. */
record StubBlock(StubWorld world, int x, int y, int z) implements Block {
    @Override
    public Material getType() { return world.typeAt(x, y, z); }

    @Override
    public void setType(Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException("Material " + type + " is not a block");
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }
}
