/* Stand-in for the Minecraft server's API: a piston (the event's block) is about to move;
 * getBlocks are the blocks it moves, and cancelling stops the whole move. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = blocks == null ? List.of() : List.copyOf(blocks);
    }

    /** The blocks that would move. */
    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
