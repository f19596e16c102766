/* Stand-in for the Minecraft server's API: an entity is about to take damage dealt by another
 * entity (a melee hit, a projectile, an explosion). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** Who dealt it; for a projectile, the projectile itself. */
    public Entity getDamager() {
        return damager;
    }
}
