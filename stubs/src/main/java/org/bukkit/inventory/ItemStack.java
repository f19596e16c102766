/* Stand-in for the Minecraft server's API: a stack of one kind of item with an amount and an
 * optional meta. It saves to YAML (serialize / static deserialize) with its whole meta, so a stack
 * read back equals the one written. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements ConfigurationSerializable, Cloneable {
    private final Material type;
    private int amount;
    /** Null while the item carries nothing beyond its kind and amount. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("item type is null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** True when the item carries a name, lore, enchantments or anything else beyond a fresh meta. */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * A copy of the item's meta, of the kind that fits its type (BookMeta for a written book,
     * BlockStateMeta for a shulker box, FireworkMeta for a rocket, else ItemMeta); null for what
     * cannot be held, such as air.
     */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : fresh(type);
    }

    /** Stores a copy of the meta (null clears it). False for items that take none, such as air. */
    public boolean setItemMeta(ItemMeta meta) {
        if (meta == null) {
            this.meta = null;
            return true;
        }
        ItemMeta blank = fresh(type);
        if (blank == null) return false;
        ItemMeta copy = meta.clone();
        this.meta = copy.equals(blank) ? null : copy;
        return true;
    }

    private static ItemMeta fresh(Material type) {
        if (!type.isItem()) return null;
        if (type == Material.WRITTEN_BOOK) return new BookMeta();
        if (type == Material.FIREWORK_ROCKET) return new FireworkMeta();
        if (type.name().endsWith("SHULKER_BOX")) return new BlockStateMeta(type);
        return new ItemMeta();
    }

    /** The level of an enchantment on this item, 0 when it has none. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Same type and same meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && isSimilar(s) && s.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    /** A deep copy, meta included. */
    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    // ---------------------------------------------------------------- YAML

    /**
     * The stack as plain values: type, amount and, when there is one, the meta with name, lore,
     * enchantments by key, unbreakable, flags, persistent data, book title/author/pages, shulker
     * box contents (as ItemStacks, null for empty slots) and firework bursts.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (meta != null) out.put("meta", write(meta));
        return out;
    }

    private static Map<String, Object> write(ItemMeta meta) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (meta.hasDisplayName()) m.put("name", meta.getDisplayName());
        if (meta.hasLore()) m.put("lore", meta.getLore());
        Map<String, Object> enchants = new LinkedHashMap<>();
        for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
            enchants.put(e.getKey().getKey().toString(), e.getValue());
        }
        if (!enchants.isEmpty()) m.put("enchants", enchants);
        if (meta.isUnbreakable()) m.put("unbreakable", true);
        List<String> flags = new ArrayList<>();
        for (ItemFlag f : meta.getItemFlags()) flags.add(f.name());
        if (!flags.isEmpty()) m.put("flags", flags);
        Map<String, Object> data = meta.getPersistentDataContainer().toMap();
        if (!data.isEmpty()) m.put("data", new LinkedHashMap<>(data));

        if (meta instanceof BookMeta book) {
            if (book.getTitle() != null) m.put("title", book.getTitle());
            if (book.getAuthor() != null) m.put("author", book.getAuthor());
            if (!book.getPages().isEmpty()) m.put("pages", book.getPages());
        }
        if (meta instanceof BlockStateMeta bsm && bsm.hasBlockState()
                && bsm.getBlockState() instanceof ShulkerBox box) {
            ItemStack[] items = box.getInventory().getContents();
            int last = items.length;
            while (last > 0 && items[last - 1] == null) last--;
            List<ItemStack> contents = new ArrayList<>();
            for (int i = 0; i < last; i++) contents.add(items[i]);
            m.put("contents", contents);
        }
        if (meta instanceof FireworkMeta fw) {
            m.put("power", fw.getPower());
            List<Map<String, Object>> effects = new ArrayList<>();
            for (FireworkEffect e : fw.getEffects()) {
                Map<String, Object> one = new LinkedHashMap<>();
                one.put("type", e.getType().name());
                one.put("colors", rgb(e.getColors()));
                one.put("fade", rgb(e.getFadeColors()));
                one.put("trail", e.hasTrail());
                effects.add(one);
            }
            if (!effects.isEmpty()) m.put("effects", effects);
        }
        return m;
    }

    private static List<Integer> rgb(List<Color> colors) {
        List<Integer> out = new ArrayList<>();
        for (Color c : colors) out.add(c.asRGB());
        return out;
    }

    /** The stack that {@link #serialize()} wrote; nested maps may also arrive as sections. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        if (type == null) throw new IllegalArgumentException("unknown item type " + map.get("type"));
        ItemStack stack = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        Map<String, Object> m = map(map.get("meta"));
        if (m == null) return stack;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;

        if (m.get("name") != null) meta.setDisplayName(String.valueOf(m.get("name")));
        if (m.get("lore") instanceof List<?> lore) meta.setLore(strings(lore));
        Map<String, Object> enchants = map(m.get("enchants"));
        if (enchants != null) {
            for (Map.Entry<String, Object> e : enchants.entrySet()) {
                Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(e.getKey()));
                if (ench != null && e.getValue() instanceof Number level) {
                    meta.addEnchant(ench, level.intValue(), true);
                }
            }
        }
        meta.setUnbreakable(Boolean.TRUE.equals(m.get("unbreakable")));
        if (m.get("flags") instanceof List<?> flags) {
            for (Object f : flags) {
                try {
                    meta.addItemFlags(ItemFlag.valueOf(String.valueOf(f).toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException unknown) {
                    // a flag this stand-in does not know is left out
                }
            }
        }
        Map<String, Object> data = map(m.get("data"));
        if (data != null) meta.getPersistentDataContainer().putAll(data);

        if (meta instanceof BookMeta book) {
            if (m.get("title") != null) book.setTitle(String.valueOf(m.get("title")));
            if (m.get("author") != null) book.setAuthor(String.valueOf(m.get("author")));
            if (m.get("pages") instanceof List<?> pages) book.setPages(strings(pages));
        }
        if (meta instanceof BlockStateMeta bsm && m.get("contents") instanceof List<?> contents) {
            BlockState state = bsm.getBlockState();
            if (state instanceof ShulkerBox box) {
                for (int i = 0; i < contents.size() && i < box.getInventory().getSize(); i++) {
                    box.getInventory().setItem(i, item(contents.get(i)));
                }
                bsm.setBlockState(box);
            }
        }
        if (meta instanceof FireworkMeta fw) {
            if (m.get("power") instanceof Number power) fw.setPower(power.intValue());
            if (m.get("effects") instanceof List<?> effects) {
                for (Object o : effects) {
                    Map<String, Object> one = map(o);
                    if (one == null) continue;
                    FireworkEffect.Builder b = FireworkEffect.builder()
                            .with(FireworkEffect.Type.valueOf(String.valueOf(one.get("type"))))
                            .trail(Boolean.TRUE.equals(one.get("trail")));
                    if (one.get("colors") instanceof List<?> colors) b.withColor(colors(colors));
                    if (one.get("fade") instanceof List<?> fade) b.withFade(colors(fade));
                    fw.addEffect(b.build());
                }
            }
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** A nested item: already turned back into an ItemStack, or still its map; null stays null. */
    private static ItemStack item(Object o) {
        if (o instanceof ItemStack s) return s;
        Map<String, Object> m = map(o);
        return m == null ? null : deserialize(m);
    }

    private static Map<String, Object> map(Object o) {
        if (o instanceof ConfigurationSection s) return s.getValues(false);
        if (!(o instanceof Map<?, ?> raw)) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
        return out;
    }

    private static List<String> strings(List<?> list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) out.add(o == null ? "" : String.valueOf(o));
        return out;
    }

    private static Color[] colors(List<?> list) {
        List<Color> out = new ArrayList<>();
        for (Object o : list) if (o instanceof Number n) out.add(Color.fromRGB(n.intValue() & 0xFFFFFF));
        return out.toArray(new Color[0]);
    }
}
