/* Stand-in for the Minecraft server's API: a piston about to move; getBlocks are the blocks it
 * pushes. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

public class BlockPistonExtendEvent extends BlockPistonEvent {

    public BlockPistonExtendEvent(Block piston, List<Block> blocks) {
        super(piston, blocks);
    }
}
