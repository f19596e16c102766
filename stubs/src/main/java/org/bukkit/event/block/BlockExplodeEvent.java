/* Stand-in for the Minecraft server's API: a block explodes (a bed in the nether, a respawn
 * anchor); the blocks in blockList are the ones it will break, and removing some spares them. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    /** The block list is copied; the event's own list is the one handlers change. */
    public BlockExplodeEvent(Block what, List<Block> blocks) {
        super(what);
        this.blocks = blocks == null ? new ArrayList<>() : new ArrayList<>(blocks);
    }

    public List<Block> blockList() {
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
