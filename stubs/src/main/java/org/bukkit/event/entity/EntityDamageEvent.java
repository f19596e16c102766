/* Stand-in for the Minecraft server's API: an entity is about to take damage from a cause;
 * cancelling it stops the damage, and the damage may be changed before it applies. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {

    /** What the damage comes from. */
    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, FIRE, FIRE_TICK, LAVA, HOT_FLOOR, FALL,
        SUFFOCATION, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, MAGIC, CUSTOM
    }

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    /** The damage that will be dealt; this stand-in has no armour or effects to reduce it. */
    public double getFinalDamage() {
        return damage;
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
