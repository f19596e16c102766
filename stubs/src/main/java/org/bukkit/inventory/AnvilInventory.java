/* Stand-in for the Minecraft server's API: an anvil's slots, 0 the item worked on, 1 the item
 * used up, 2 the result. */
package org.bukkit.inventory;

public class AnvilInventory extends Inventory {
    public AnvilInventory() {
        super(3);
    }
}
