// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/**
 * Unlike Paper, it has no getRemaining count of items left on the ground.
 */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private final Item item;

    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        super(entity);
        this.item = item;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public Item getItem() { return item; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
