// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** An entity standing in a world; removal takes it out of the world for good. */
public class StubEntity implements Entity {
    final StubServer server;
    private final UUID id;
    private final EntityType type;
    StubWorld world;
    private double x, y, z;
    private float yaw, pitch;
    private volatile boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    /** Ticks left before the entity goes by itself, or -1. */
    int lifespan = -1;

    StubEntity(StubServer server, UUID id, EntityType type, Location at) {
        this.server = server;
        this.id = id;
        this.type = type;
        place(at);
    }

    private void place(Location at) {
        this.world = (StubWorld) at.getWorld();
        this.x = at.getX();
        this.y = at.getY();
        this.z = at.getZ();
        this.yaw = at.getYaw();
        this.pitch = at.getPitch();
    }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public EntityType getType() { return type; }

    public String getName() {
        if (customName != null) return StubServer.plain(customName);
        StringBuilder out = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public World getWorld() { return world; }

    @Override
    public boolean isValid() { return !removed && !isDead(); }

    public boolean isDead() { return removed; }

    /** Whether the entity has left its world for good. */
    public boolean removed() { return removed; }

    @Override
    public void remove() {
        removed = true;
        world.entities.remove(this);
    }

    @Override
    public Component customName() { return customName; }

    @Override
    public void customName(Component name) { customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    @Override
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public boolean isPersistent() { return persistent; }

    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /**
     * A null location gives false here, where Paper throws IllegalArgumentException.
     */
    public boolean teleport(Location location) {
        if (removed || location == null || location.getWorld() == null) return false;
        StubWorld from = world;
        place(location);
        if (from != world) {
            from.entities.remove(this);
            world.entities.add(this);
        }
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public EntityScheduler getScheduler() { return server.tasks.forEntity(this); }

    /** One server tick of this entity's own clock. */
    void tick() {
        if (lifespan > 0 && --lifespan == 0) remove();
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getName() + ", " + id + "}"; }
}
