/* Stand-in for the Minecraft server's API: piglins and piglin brutes. */
package org.bukkit.entity;

import org.bukkit.Location;

public class PiglinAbstract extends Ageable {
    private boolean immune;

    public PiglinAbstract(EntityType type, Location at) {
        super(type, at);
    }

    public boolean isImmuneToZombification() { return immune; }

    public void setImmuneToZombification(boolean immune) { this.immune = immune; }
}
