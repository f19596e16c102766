/* Stand-in for the Minecraft server's API: a mob, which can aim at a target. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType type, Location at) {
        super(type, at);
    }

    /** What it is after, or null; a target that died or left is forgotten. */
    public LivingEntity getTarget() {
        if (target != null && !target.isValid()) target = null;
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
