/* Stand-in for the Minecraft server's API: the meta of an item that places a block with a state
 * of its own, here a shulker box and its contents. The state handed out is a snapshot: changes
 * reach the item only through setBlockState and then ItemStack.setItemMeta. */
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;

public class BlockStateMeta extends ItemMeta {
    private final Material type;
    private BlockState state;

    /** The meta of an item of this block type, with no state stored yet. */
    public BlockStateMeta(Material type) {
        if (type == null || !type.isBlock()) throw new IllegalArgumentException("not a block: " + type);
        this.type = type;
    }

    public boolean hasBlockState() {
        return state != null;
    }

    /** A copy of the stored state, or a fresh (for a shulker box: empty) one. */
    public BlockState getBlockState() {
        return state != null ? copy(state) : fresh(type);
    }

    /** Stores a copy of the state; it must be of this item's block type. */
    public void setBlockState(BlockState state) {
        if (state == null) {
            this.state = null;
            return;
        }
        if (state.getType() != type) {
            throw new IllegalArgumentException(state.getType() + " state on a " + type + " item");
        }
        this.state = copy(state);
    }

    private static BlockState fresh(Material type) {
        return type.name().endsWith("SHULKER_BOX") ? new ShulkerBox(type) : new BlockState(type);
    }

    private static BlockState copy(BlockState state) {
        if (state instanceof ShulkerBox box) {
            ShulkerBox out = new ShulkerBox(box.getType());
            ItemStack[] items = box.getInventory().getContents();
            for (int i = 0; i < items.length; i++) out.getInventory().setItem(i, items[i]);
            return out;
        }
        return new BlockState(state.getType());
    }

    /** The items of the stored box, or null when there are none, so an empty box equals none. */
    private ItemStack[] contents() {
        if (!(state instanceof ShulkerBox box)) return null;
        ItemStack[] items = box.getInventory().getContents();
        for (ItemStack i : items) if (i != null) return items;
        return null;
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = state == null ? null : copy(state);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && type == ((BlockStateMeta) o).type
                && Arrays.equals(contents(), ((BlockStateMeta) o).contents());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, Arrays.hashCode(contents()));
    }

    @Override
    public String toString() {
        ItemStack[] items = contents();
        return (super.toString() + (items == null ? "" : " holding " + box(items))).trim();
    }

    private static String box(ItemStack[] items) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            if (b.length() > 1) b.append(", ");
            b.append(i).append('=').append(items[i]);
        }
        return b.append(']').toString();
    }
}
