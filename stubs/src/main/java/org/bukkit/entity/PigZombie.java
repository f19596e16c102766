/* Stand-in for the Minecraft server's API: a zombified piglin. */
package org.bukkit.entity;

import org.bukkit.Location;

public class PigZombie extends Ageable {
    private boolean angry;

    public PigZombie(EntityType type, Location at) {
        super(type, at);
    }

    public void setAngry(boolean angry) { this.angry = angry; }
}
