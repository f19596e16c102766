/* Stand-in for the Minecraft server's API: an arrow-like projectile (arrows, tridents). */
package org.bukkit.entity;

import org.bukkit.Location;

public class AbstractArrow extends Projectile {
    private boolean crossbow;

    public AbstractArrow(EntityType type, Location at) {
        super(type, at);
    }

    public boolean isShotFromCrossbow() { return crossbow; }

    public void setShotFromCrossbow(boolean crossbow) { this.crossbow = crossbow; }
}
