/* Stand-in for the Minecraft server's API: an entity turns into one or more others (a zombie
 * drowning, a piglin zombifying, a slime splitting). */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private final List<Entity> transformed;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, List<Entity> transformed) {
        super(original);
        this.transformed = transformed == null ? List.of() : List.copyOf(transformed);
    }

    /** What it turns into, the main result first. */
    public List<Entity> getTransformedEntities() {
        return transformed;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
