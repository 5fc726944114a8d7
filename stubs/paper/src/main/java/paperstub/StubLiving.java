// Stand-in for the Paper API, written from this project's calls.
package paperstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health against its max health attribute, potion effects, and a death. */
public class StubLiving extends StubEntity implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    private boolean dead;
    private Player killer;

    StubLiving(StubServer server, UUID id, EntityType type, Location at) {
        super(server, id, type, at);
        // Every attribute exists here at its default value. In Paper, getAttribute gives null for
        // an attribute that the entity type lacks.
        for (Attribute attribute : Attribute.values()) attributes.put(attribute, new Attr(attribute.defaultValue()));
        health = maxHealth();
    }

    private record Attr(double getValue) implements AttributeInstance {
    }

    double maxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override
    public double getHealth() { return health; }

    /** Between 0 and the max health; 0 kills. */
    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + maxHealth());
        }
        health = value;
        if (health == 0 && !dead) die();
    }

    @Override
    public boolean isValid() { return super.isValid() && !dead; }

    @Override
    public boolean isDead() { return super.isDead() || dead; }

    boolean dead() { return dead; }

    void revive() {
        dead = false;
        health = maxHealth();
        killer = null;
    }

    @Override
    public Player getKiller() { return killer; }

    /** Damage from a source (null for none), through the damage event; a player source that kills is the killer. */
    public void damage(double amount, Entity source) {
        hurt(source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    /** Fires a damage event for this entity and, unless cancelled, takes its damage off the health; returns it. */
    EntityDamageEvent hurt(EntityDamageEvent event) {
        if (dead) return event;
        server.fire(event);
        if (event.isCancelled()) return event;
        if (event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof Player player) killer = player;
        // The damage comes straight off health. The server would first apply armour, resistance
        // and no-damage ticks.
        setHealth(Math.max(0, health - event.getDamage()));
        return event;
    }

    /** Fires the death event; a death nobody cancels removes a mob and drops what it carried. */
    void die() {
        dead = true;
        EntityDeathEvent event = deathEvent(new ArrayList<>());
        server.fire(event);
        if (event.isCancelled()) {
            revive();
            return;
        }
        for (ItemStack drop : event.getDrops()) world.dropItemNaturally(getLocation(), drop);
        died(event);
    }

    EntityDeathEvent deathEvent(List<ItemStack> drops) {
        return new EntityDeathEvent(this, drops);
    }

    /** What happens once the death stands. */
    void died(EntityDeathEvent event) {
        remove();
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Any effect of this type is replaced and the call returns true. Paper instead merges with
        // an effect already present, so a weaker effect does not override a stronger one.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

    @Override
    void tick() {
        super.tick();
        for (Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PotionEffectType, PotionEffect> e = it.next();
            PotionEffect effect = e.getValue();
            if (effect.getDuration() < 0) continue;
            if (effect.getDuration() <= 1) {
                it.remove();
            } else {
                e.setValue(new PotionEffect(effect.getType(), effect.getDuration() - 1, effect.getAmplifier()));
            }
        }
    }
}
