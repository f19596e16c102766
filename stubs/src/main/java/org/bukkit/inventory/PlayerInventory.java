/* Stand-in for the Minecraft server's API: a player's 36 slots (0-8 the hotbar), the held
 * hotbar slot that is the main hand, and the off hand. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private final Player holder;
    private int held;
    private ItemStack offHand;

    public PlayerInventory(Player holder) {
        super(36);
        this.holder = holder;
    }

    /** The hotbar slot (0-8) the player holds. */
    public int getHeldItemSlot() {
        return held;
    }

    /** The held stack (the inventory's own), or an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    /** The off hand stack (the inventory's own), or an AIR stack when it is empty. */
    public ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

}
