/* Stand-in for the Minecraft server's API: a hoglin. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Hoglin extends Ageable {
    private boolean immune;

    public Hoglin(EntityType type, Location at) {
        super(type, at);
    }

    public boolean isImmuneToZombification() { return immune; }

    public void setImmuneToZombification(boolean immune) { this.immune = immune; }
}
