// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, it carries no dropped experience to read or set.
 */
public class EntityDeathEvent extends EntityEvent implements Cancellable {
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops) {
        super(what);
        this.drops = drops;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public List<ItemStack> getDrops() { return drops; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
