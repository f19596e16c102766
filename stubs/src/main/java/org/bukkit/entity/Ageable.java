/* Stand-in for the Minecraft server's API: a mob that can be a baby. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Ageable extends Mob {
    private boolean adult = true;

    public Ageable(EntityType type, Location at) {
        super(type, at);
    }

    public void setBaby() { adult = false; }

}
