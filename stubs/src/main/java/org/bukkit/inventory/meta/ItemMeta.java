/* Stand-in for the Minecraft server's API: what an item carries beyond its kind and amount
 * (name, lore, enchantments, unbreakable, hidden tooltip parts, persistent data). Items hand out
 * copies of it, which are written back with ItemStack.setItemMeta. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    public ItemMeta() {
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The name, or an empty string when it has none. */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    /** Sets the name; null or empty removes it. */
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    /** A copy of the lore lines, or null when there are none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Sets the lore lines; null or an empty list removes them. */
    public void setLore(List<String> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    /**
     * Adds an enchantment at a level, replacing one already there. Unless ignoreRestriction, the
     * level must lie between 1 and the enchantment's highest. True when the meta changed.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreRestriction) {
        if (enchantment == null) throw new IllegalArgumentException("enchantment is null");
        if (!ignoreRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    /** The level of an enchantment, 0 when the item does not have it. */
    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    /** A copy of the enchantments with their levels, in the order they were added. */
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void addItemFlags(ItemFlag... add) {
        Collections.addAll(flags, add);
    }

    /** A copy of the hidden tooltip parts. */
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    /** The meta's own container: what is set there stays with this meta (and its copies made later). */
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** A deep copy. */
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new PersistentDataContainer();
            copy.data.putAll(data.toMap());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && unbreakable == m.unbreakable
                && flags.equals(m.flags) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, unbreakable, flags, data);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (displayName != null) b.append("name=").append(displayName).append(' ');
        if (lore != null) b.append("lore=").append(lore).append(' ');
        if (!enchants.isEmpty()) b.append("enchants=").append(enchants).append(' ');
        if (unbreakable) b.append("unbreakable ");
        if (!flags.isEmpty()) b.append("flags=").append(flags).append(' ');
        Map<String, Object> stored = data.toMap();
        if (!stored.isEmpty()) b.append("data=").append(stored).append(' ');
        return b.toString().trim();
    }
}
