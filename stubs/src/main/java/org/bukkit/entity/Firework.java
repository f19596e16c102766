/* Stand-in for the Minecraft server's API: a firework rocket in flight. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

/** Its effects are held as the meta of a firework rocket item; get returns a copy. */
public class Firework extends Projectile {
    private final ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);

    public Firework(EntityType type, Location at) {
        super(type, at);
    }

    public FireworkMeta getFireworkMeta() {
        return (FireworkMeta) rocket.getItemMeta();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        if (meta == null) throw new IllegalArgumentException("a firework needs its meta");
        rocket.setItemMeta(meta);
    }
}
