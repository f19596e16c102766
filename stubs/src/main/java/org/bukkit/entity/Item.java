/* Stand-in for the Minecraft server's API: an item lying on the ground. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public Item(Location at, ItemStack stack) {
        super(EntityType.ITEM, at);
        setItemStack(stack);
    }

    public void setItemStack(ItemStack stack) {
        if (stack == null) throw new IllegalArgumentException("a dropped item needs an item");
        this.stack = stack.clone();
    }
}
