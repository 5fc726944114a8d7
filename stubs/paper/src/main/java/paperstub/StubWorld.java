// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world (bedrock at -64, stone up to 59, dirt to 62, grass at 63) whose changed blocks are kept in
 * a map, with its entities, clock and weather. Effects seen in the world go to the output as "[world name] ...".
 */
public final class StubWorld implements World {
    private record Pos(int x, int y, int z) {
    }

    private final StubServer server;
    private final String name;
    private final UUID uid;
    private final Map<Pos, Material> changed = new ConcurrentHashMap<>();
    final List<StubEntity> entities = new CopyOnWriteArrayList<>();
    private volatile long fullTime;
    private volatile boolean storm;
    private volatile boolean thundering;
    private volatile int weatherDuration;
    private volatile int thunderDuration;

    StubWorld(StubServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private void show(String kind, String text) { server.emit("world " + name, kind, text); }

    private Location here(Location l) { return new Location(this, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()); }

    private static String at(Location l) { return l.getX() + " " + l.getY() + " " + l.getZ(); }

    Material typeAt(int x, int y, int z) {
        Material set = changed.get(new Pos(x, y, z));
        if (set != null) return set;
        if (y == -64) return Material.BEDROCK;
        if (y > -64 && y < 60) return Material.STONE;
        if (y >= 60 && y < 63) return Material.DIRT;
        return y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    void setTypeAt(int x, int y, int z, Material type) { changed.put(new Pos(x, y, z), type); }

    @Override
    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) { return new StubBlock(this, x, y, z); }

    @Override
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        // An entity counts as near only if its location point lies within the given distance on
        // each axis, unlike Bukkit, which tests whether the entity's bounding box overlaps the
        // search box.
        List<Entity> out = new ArrayList<>();
        for (StubEntity e : entities) {
            Location p = e.getLocation();
            if (e.isValid() && Math.abs(p.getX() - l.getX()) <= dx && Math.abs(p.getY() - l.getY()) <= dy
                    && Math.abs(p.getZ() - l.getZ()) <= dz) {
                out.add(e);
            }
        }
        return out;
    }

    <E extends StubEntity> E add(E entity) {
        entities.add(entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location l, EntityType type) {
        if (!type.isSpawnable() || type == EntityType.ITEM) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        Location here = here(l);
        return type.isAlive() ? add(new StubLiving(server, UUID.randomUUID(), type, here))
                : add(new StubEntity(server, UUID.randomUUID(), type, here));
    }

    @Override
    public Item dropItemNaturally(Location l, ItemStack item) {
        if (item == null || item.isEmpty()) throw new IllegalArgumentException("Cannot drop air");
        // The item is placed exactly at the given point, unlike Bukkit, which adds a small random
        // offset to the drop position.
        return add(new StubItem(server, here(l), item));
    }

    @Override
    public Entity strikeLightning(Location l) {
        StubEntity bolt = add(new StubEntity(server, UUID.randomUUID(), EntityType.LIGHTNING_BOLT, here(l)));
        bolt.lifespan = 20;
        show("lightning", at(l));
        return bolt;
    }

    @Override
    public Entity strikeLightningEffect(Location l) {
        // The bolt is returned without being added to this world's entity list, so getEntities and
        // getNearbyEntities never see it, unlike Bukkit, where the effect-only bolt is also a
        // world entity.
        StubEntity bolt = new StubEntity(server, UUID.randomUUID(), EntityType.LIGHTNING_BOLT, here(l));
        show("lightning effect", at(l));
        return bolt;
    }

    @Override
    public void playSound(Location l, String sound, SoundCategory category, float volume, float pitch) {
        show("sound", sound + " at " + at(l) + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void spawnParticle(Particle particle, Location l, int count, double ox, double oy, double oz) {
        show("particle", particle.name().toLowerCase(java.util.Locale.ROOT) + " x" + count + " at " + at(l)
                + " spread " + ox + " " + oy + " " + oz);
    }

    @Override
    public long getTime() { return fullTime % 24000; }

    @Override
    public void setTime(long time) {
        // The clock only runs forward: an earlier time of day is reached on the next day.
        fullTime += Math.floorMod(time - fullTime, 24000L);
    }

    @Override
    public long getFullTime() { return fullTime; }

    public boolean hasStorm() { return storm; }

    @Override
    public void setStorm(boolean value) {
        storm = value;
        weatherDuration = 0;
    }

    public boolean isThundering() { return thundering; }

    @Override
    public void setThundering(boolean value) {
        thundering = value;
        thunderDuration = 0;
    }

    @Override
    public void setWeatherDuration(int ticks) { weatherDuration = ticks; }

    @Override
    public void setThunderDuration(int ticks) { thunderDuration = ticks; }

    /** One tick: the clock moves, weather with a set duration ends when it runs out, entities age. */
    void tick() {
        fullTime++;
        // Weather with no set duration never changes here, and a duration that runs out only flips
        // the state, unlike the game, which picks random durations and changes weather on its own.
        if (weatherDuration > 0 && --weatherDuration == 0) storm = !storm;
        if (thunderDuration > 0 && --thunderDuration == 0) thundering = !thundering;
        for (StubEntity entity : entities) if (!entity.removed()) entity.tick();
    }
}
