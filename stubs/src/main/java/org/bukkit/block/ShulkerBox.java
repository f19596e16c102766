/* Stand-in for the Minecraft server's API: the state of a shulker box, with its 27 slots. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;

public class ShulkerBox extends BlockState {
    private final Inventory inventory = new Inventory(27);

    public ShulkerBox(Material type) {
        super(type);
        if (!type.name().endsWith("SHULKER_BOX")) throw new IllegalArgumentException("not a shulker box: " + type);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
