/* Stand-in for the Minecraft server's API: a thrown trident. */
package org.bukkit.entity;

import org.bukkit.Location;

public class Trident extends AbstractArrow {
    public Trident(EntityType type, Location at) {
        super(type, at);
    }
}
