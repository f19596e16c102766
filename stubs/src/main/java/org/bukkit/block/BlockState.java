/* Stand-in for the Minecraft server's API: a snapshot of a block's kind (and, in subclasses,
 * its contents), detached from the world. */
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Material type;

    public BlockState(Material type) {
        if (type == null || !type.isBlock()) throw new IllegalArgumentException("not a block: " + type);
        this.type = type;
    }

    public Material getType() {
        return type;
    }
}
