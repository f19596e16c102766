/* Stand-in for the Minecraft server's API: an anvil works out the result for the items in its
 * slots 0 and 1; handlers may change or remove it (null). */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends Event {
    private final AnvilInventory inventory;

    /** The result is put in the inventory's slot 2, where getResult reads it back. */
    public PrepareAnvilEvent(AnvilInventory inventory, ItemStack result) {
        this.inventory = inventory;
        inventory.setItem(2, result);
    }

    public AnvilInventory getInventory() {
        return inventory;
    }

    /** What the anvil will give, or null for nothing. */
    public ItemStack getResult() {
        return inventory.getItem(2);
    }

    public void setResult(ItemStack result) {
        inventory.setItem(2, result);
    }
}
