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

    public Player getHolder() {
        return holder;
    }

    /** The hotbar slot (0-8) the player holds. */
    public int getHeldItemSlot() {
        return held;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot " + slot);
        held = slot;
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

    public void setItemInOffHand(ItemStack item) {
        offHand = empty(item) ? null : item.clone();
    }
}
