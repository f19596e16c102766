/* Stand-in for the Minecraft server's API: a fixed number of item slots; adding stacks items
 * onto similar ones up to their stack size and hands back what did not fit. */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        if (size <= 0) throw new IllegalArgumentException("inventory size " + size);
        slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    /** The stack in a slot (the inventory's own, so changing it changes the slot), or null. */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /** Puts a copy of the stack in the slot; null, air or an empty stack clears it. */
    public void setItem(int slot, ItemStack item) {
        slots[slot] = empty(item) ? null : item.clone();
    }

    /** Every slot in order, null where empty; the stacks are the inventory's own. */
    public ItemStack[] getContents() {
        return Arrays.copyOf(slots, slots.length);
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    /**
     * Adds the stacks: first onto similar stacks already here, up to the stack size, then into
     * empty slots from the first. Returns what did not fit, keyed by the position of the argument
     * it came from; empty when everything fitted.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (empty(item)) continue;
            int max = Math.max(1, Math.min(64, item.getType().getMaxStackSize()));
            int amount = item.getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack here = slots[s];
                if (here == null || here.getAmount() >= max || !here.isSimilar(item)) continue;
                int move = Math.min(amount, max - here.getAmount());
                here.setAmount(here.getAmount() + move);
                amount -= move;
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] != null) continue;
                int move = Math.min(amount, max);
                ItemStack put = item.clone();
                put.setAmount(move);
                slots[s] = put;
                amount -= move;
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    static boolean empty(ItemStack item) {
        return item == null || !item.getType().isItem() || item.getAmount() <= 0;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int s = 0; s < slots.length; s++) {
            if (slots[s] == null) continue;
            if (b.length() > 1) b.append(", ");
            b.append(s).append('=').append(slots[s]);
        }
        return b.append(']').toString();
    }
}
