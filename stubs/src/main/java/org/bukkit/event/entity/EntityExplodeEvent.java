/* Stand-in for the Minecraft server's API: an entity explodes; the blocks in blockList are
 * the ones it will break, and removing some spares them. */
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    /** The block list is copied; the event's own list is the one handlers change. */
    public EntityExplodeEvent(Entity what, List<Block> blocks) {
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
