/*
 * Registers nodes that read an entity, read its health, set its health and remove it. The read
 * node gives its type key, plain custom name, id, validity and location. The two nodes that change
 * an entity end without emitting when no entity is given, and emit without acting when the
 * "entity.modify" check fails. Otherwise they hand the change to NodeSupport.runFor for that
 * entity. maxHealth serves both the health read and the cap on set-health.
 */
package app.velnefen.nodes.mc;

import app.velnefen.core.graph.NodeRegistry;
import app.velnefen.core.graph.Pins;
import app.velnefen.core.value.Values;
import app.velnefen.platform.McValues;
import app.velnefen.platform.Text;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Entities: anything in the world that is not a block. */
final class EntityNodes {
  static final int MAX_SPAWN = 20;

  private EntityNodes() {}

  static void register(NodeRegistry registry) {
    registry.pure(
        "mcjavapaperplugin/entity/read",
        pins -> {
          Entity entity = McValues.entity(pins.get(0));
          // No entity: empty type, name and id, false for valid and a null location.
          if (entity == null) return new Pins("", "", "", Boolean.FALSE, null);
          String name = entity.customName() == null ? "" : Text.plain(entity.customName());
          return new Pins(
              entity.getType().getKey().toString(),
              name,
              entity.getUniqueId().toString(),
              entity.isValid(),
              entity.getLocation());
        });
    registry.pure(
        "mcjavapaperplugin/entity/health",
        pins -> {
          Entity entity = McValues.entity(pins.get(0));
          if (entity instanceof LivingEntity living) {
            return new Pins(living.getHealth(), maxHealth(living));
          }
          // Anything that is not living reads as 0 health out of 0.
          return new Pins(0.0, 0.0);
        });
    registry.flow(
        "mcjavapaperplugin/entity/set-health",
        ctx -> {
          Entity entity = NodeSupport.entity(ctx, 0);
          if (entity == null) return;
          if (!NodeSupport.allowed(ctx, "entity.modify")) {
            ctx.emit();
            return;
          }
          if (entity instanceof LivingEntity living) {
            // Input 1 falls back to the current health when it cannot be read. Negatives become 0
            // and values above the max are capped: asking 30 with a max of 20 sets 20.
            double wanted = Math.max(0.0, Values.asDouble(ctx.input(1), living.getHealth()));
            double health = Math.min(wanted, maxHealth(living));
            NodeSupport.runFor(ctx, entity, () -> living.setHealth(health));
          }
          ctx.emit();
        });
    registry.flow(
        "mcjavapaperplugin/entity/remove",
        ctx -> {
          Entity entity = NodeSupport.entity(ctx, 0);
          if (entity == null) return;
          if (!NodeSupport.allowed(ctx, "entity.modify")) {
            ctx.emit();
            return;
          }
          // Players are never removed: the node only logs a warning and carries on to the next
          // node.
          if (entity instanceof Player) {
            ctx.log("WARN", "a player cannot be removed from the world: use Kick Player");
            ctx.emit();
            return;
          }
          NodeSupport.runFor(ctx, entity, entity::remove);
          ctx.emit();
        });
  }

  /** The entity's max health attribute, or 20 when it has none. */
  static double maxHealth(LivingEntity living) {
    AttributeInstance attribute = living.getAttribute(Attribute.MAX_HEALTH);
    return attribute == null ? 20.0 : attribute.getValue();
  }
}
