/* Stand-in for the Minecraft server's API: the vanilla enchantments, found by their key. */
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    /** Every known enchantment by its key, in the order they are listed below. */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    static {
        // name and highest level the game gives
        Object[][] all = {
            {"sharpness", 5}, {"smite", 5}, {"bane_of_arthropods", 5}, {"knockback", 2},
            {"fire_aspect", 2}, {"looting", 3}, {"sweeping_edge", 3},
            {"power", 5}, {"punch", 2}, {"flame", 1}, {"infinity", 1},
            {"multishot", 1}, {"piercing", 4}, {"quick_charge", 3},
            {"loyalty", 3}, {"riptide", 3}, {"impaling", 5}, {"channeling", 1},
            {"density", 5}, {"breach", 4}, {"wind_burst", 3},
            {"protection", 4}, {"fire_protection", 4}, {"blast_protection", 4},
            {"projectile_protection", 4}, {"thorns", 3}, {"feather_falling", 4},
            {"respiration", 3}, {"aqua_affinity", 1}, {"depth_strider", 3}, {"frost_walker", 2},
            {"soul_speed", 3}, {"swift_sneak", 3},
            {"efficiency", 5}, {"fortune", 3}, {"silk_touch", 1}, {"unbreaking", 3},
            {"mending", 1}, {"luck_of_the_sea", 3}, {"lure", 3},
        };
        for (Object[] e : all) {
            NamespacedKey key = NamespacedKey.minecraft((String) e[0]);
            BY_KEY.put(key, new Enchantment(key, (Integer) e[1]));
        }
    }

    public static final Enchantment FIRE_ASPECT = BY_KEY.get(NamespacedKey.minecraft("fire_aspect"));

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    /** The enchantment with this key, or null when there is none. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The highest level an enchanting table or anvil would give. */
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
