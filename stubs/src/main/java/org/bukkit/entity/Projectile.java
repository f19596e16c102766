/* Stand-in for the Minecraft server's API: a projectile, with whoever shot it. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {
    /** Something that can shoot a projectile: every living entity. */
    public interface Shooter {
    }

    private Shooter shooter;

    public Projectile(EntityType type, Location at) {
        super(type, at);
    }

    public Shooter getShooter() { return shooter; }

    public void setShooter(Shooter shooter) { this.shooter = shooter; }
}
