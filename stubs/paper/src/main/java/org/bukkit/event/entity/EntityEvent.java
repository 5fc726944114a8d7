// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected Entity entity;

    protected EntityEvent(Entity what) {
        this.entity = what;
    }

    public Entity getEntity() { return entity; }
}
