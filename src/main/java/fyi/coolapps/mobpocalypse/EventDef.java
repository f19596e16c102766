/*
 * Models one configured event and turns its YAML section into checked values. load reads every key
 * with the settings' defaults as fallback, clamps numbers to workable ranges, and parses mob and
 * reward entries through the private helpers. When an event cannot run, it records why in problem
 * instead of throwing, and mobs whose type this server lacks are dropped and named in the log or
 * in problem. At run time, roll picks a mob for a wave by weight among those allowed by fromWave,
 * and level picks its level from the mob's range and the event's wave count.
 */
package fyi.coolapps.mobpocalypse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/** One event, as read from its {@code events/<id>.yml}. */
final class EventDef {

    /** One mob the event may spawn. */
    static final class MobSpec {
        /**
         * Only ever a living, spawnable type; mob rejects every other entry.
         */
        EntityType type;
        /** How likely it is to be chosen, among all those allowed yet. */
        int weight = 1;
        /** The level it spawns at, rolled between these two. */
        int levelMin = 1;
        int levelMax = 1;
        /** The first wave it may appear in. */
        int fromWave = 1;
        /** What a kill of it is worth. */
        double points = 1;
        /** Whether it is a baby. */
        boolean baby;
    }

    /** One reward item, given by material, by ProtectionStones key or by SafeStone key. */
    static final class ItemSpec {
        /**
         * Any of material, protectionStone or safeStone may be set; reward skips rows where all
         * three are blank.
         */
        String material;
        /** A ProtectionStones key. */
        String protectionStone;
        /** A SafeStone key. */
        String safeStone;
        String name;
        int amount = 1;
        final List<String> lore = new ArrayList<>();
        final Map<String, String> enchants = new LinkedHashMap<>();
        boolean unbreakable;
    }

    /** What a place earns. */
    static final class Reward {
        /** The colour of the shulker box for the items, if one is set. */
        String shulkerColor;
        /** Its name, when it gets one. */
        String shulkerName;
        final List<ItemSpec> items = new ArrayList<>();
        final List<String> commands = new ArrayList<>();

        /**
         * True when the slot gives neither items nor commands.
         */
        boolean empty() {
            return items.isEmpty() && commands.isEmpty();
        }
    }

    static final List<String> FREE = Arrays.asList("zombie-horde", "robin-hood", "monster-mash");

    /**
     * The id given to load; it is the fallback for name and key and appears in log messages.
     */
    final String id;
    String name;

    /** What it is asked for by. */
    String key;

    /** Whether the event may run. */
    boolean enabled = true;

    /** True for a boss event rather than a horde. */
    boolean boss;

    /** How often it is picked. */
    int weight = 10;

    /** Where it can happen; the settings' default when the file lists nothing. */
    List<String> where;

    /**
     * totalMobs is at least 1, waves lies between 1 and totalMobs, and maxAlive is at least 1.
     */
    int totalMobs;
    int waves;
    int maxAlive;

    /** The time limit in seconds, at least 60. */
    long timeLimit;
    /** Where it spawns mobs: {@code land}, {@code water} or {@code any}. */
    String spawnIn = "land";

    final List<MobSpec> mobs = new ArrayList<>();
    MobSpec bossMob;

    /** Item types that may score. */
    Set<String> weapons;

    boolean sunproof;
    boolean blockDamage;
    boolean vanillaDrops;
    boolean shareByDamage;
    boolean keepInventory;
    boolean onlyPlayers;

    /**
     * Read as an int with no clamp, defaulting to the settings' value.
     */
    int glowLast;

    /**
     * minDistance is at least 4, and maxDistance is always above it.
     */
    int minDistance;
    int maxDistance;

    /** How many percent more a kill is worth per level of the mob. */
    double perLevelPercent;
    /** What a death costs in points. */
    double deathPenalty;

    /** What places earn; missing entries mean no reward for that slot. */
    final Map<Integer, Reward> rewards = new LinkedHashMap<>();
    /** What everyone who took part earns. */
    Reward participation = new Reward();

    /** Lines shown before it starts. */
    final List<String> rules = new ArrayList<>();

    /** Why it could not be loaded, or {@code null} when it can. */
    String problem;

    EventDef(String id) {
        this.id = id;
    }

    /** Reads one {@code events/<id>.yml}, filling gaps from the settings' defaults and dropping mobs this server lacks. */
    static EventDef load(String id, ConfigurationSection s, Settings.Defaults d, Logger log) {
        EventDef def = new EventDef(id);
        def.name = s.getString("name", id);
        // Lower-cased and stripped to letters, digits, underscores and dashes.
        def.key = s.getString("key", id).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        // A key made only of stripped characters, such as "!!", falls back to the id.
        if (def.key.isEmpty()) {
            def.key = id;
        }
        def.enabled = s.getBoolean("enabled", true);
        // Any type other than boss, in any case, counts as a horde.
        def.boss = "boss".equalsIgnoreCase(s.getString("type", "horde"));
        // Negative weights become 0.
        def.weight = Math.max(0, s.getInt("weight", 10));
        List<String> where = Schedule.strings(s.get("where"));
        // An empty or missing list falls back to the settings' own list object.
        def.where = where.isEmpty() ? d.where : where;

        def.totalMobs = Math.max(1, s.getInt("total-mobs", d.totalMobs));
        // Waves never exceed the mob count: total-mobs 10 with waves 20 gives 10 waves, and waves
        // 0 gives 1.
        def.waves = Math.max(1, Math.min(def.totalMobs, s.getInt("waves", d.waves)));
        def.maxAlive = Math.max(1, s.getInt("max-alive", d.maxAlive));
        // Read through Pure.seconds with the settings' limit as fallback, then raised to at least
        // 60.
        def.timeLimit = Math.max(60, Pure.seconds(s.get("time-limit"), d.timeLimit));
        String spawnIn = s.getString("spawn-in", "land").trim().toLowerCase(Locale.ROOT);
        // Anything other than water or any, after trimming and lower-casing, becomes land.
        def.spawnIn = spawnIn.equals("water") || spawnIn.equals("any") ? spawnIn : "land";

        def.minDistance = Math.max(4, s.getInt("spawn.min-distance", d.minDistance));
        // For example, min 2 and max 5 give 4 and 5, while min 10 and max 5 give 10 and 11.
        def.maxDistance = Math.max(def.minDistance + 1, s.getInt("spawn.max-distance", d.maxDistance));

        // Defaults come from the settings rather than being repeated here.
        def.sunproof = s.getBoolean("mobs-sunproof", d.sunproof);
        def.blockDamage = s.getBoolean("mobs-block-damage", d.blockDamage);
        def.onlyPlayers = s.getBoolean("mobs-only-players", d.onlyPlayers);
        // When the key is set, any value but none keeps vanilla drops; when it is unset, the
        // settings decide.
        def.vanillaDrops = s.isSet("mobs-drops") ? !"none".equalsIgnoreCase(s.getString("mobs-drops")) : d.vanillaDrops;
        def.glowLast = s.getInt("glow-last", d.glowLast);

        // Accepts a list, or whatever Schedule.strings makes of a single value, with the settings'
        // weapons passed to Pure.weapons as fallback.
        def.weapons = Pure.weapons(s.isList("scoring.weapons") ? s.getList("scoring.weapons")
                : Schedule.strings(s.get("scoring.weapons")), d.weapons);
        def.shareByDamage = s.getBoolean("scoring.share-by-damage", d.shareByDamage);
        def.perLevelPercent = s.getDouble("scoring.per-level-percent", d.perLevelPercent);
        def.deathPenalty = s.getDouble("scoring.death-penalty", d.deathPenalty);
        def.keepInventory = s.getBoolean("keep-inventory", d.keepInventory);
        def.rules.addAll(s.getStringList("rules"));

        List<String> unknown = new ArrayList<>();
        // Entries without a type are skipped silently, while unknown types are collected for the
        // message below.
        for (Map<?, ?> m : s.getMapList("mobs")) {
            MobSpec spec = mob(m, unknown);
            if (spec != null) {
                def.mobs.add(spec);
            }
        }

        ConfigurationSection boss = s.getConfigurationSection("boss");
        // A boss event needs a boss section whose type exists; the boss mob is kept apart and not
        // added to mobs.
        if (def.boss && boss != null) {
            def.bossMob = mob(boss.getValues(false), unknown);
            if (def.bossMob == null) {
                def.problem = "its boss (" + boss.getString("type") + ") doesn't exist on this server's Minecraft";
            }
        } else if (def.boss) {
            def.problem = "is a boss event with no boss";
        }

        // Mobs this server lacks are left out; an event left with none cannot run.
        if (def.mobs.isEmpty() && def.problem == null) {
            def.problem = unknown.isEmpty()
                    ? "lists no mobs"
                    : "none of its mobs (" + String.join(", ", unknown) + ") exists on this server's Minecraft";
        } else if (!unknown.isEmpty()) {
            log.info("events/" + id + ".yml: " + String.join(", ", unknown)
                    + " doesn't exist on this server's Minecraft and is left out.");
        }

        ConfigurationSection rewards = s.getConfigurationSection("rewards");
        if (rewards != null) {
            // Keys are either participation or place numbers. Other keys are logged and skipped,
            // and values that are not sections are skipped silently.
            for (String key : rewards.getKeys(false)) {
                ConfigurationSection place = rewards.getConfigurationSection(key);
                if (place == null) {
                    continue;
                }
                Reward reward = reward(place);
                if (key.equalsIgnoreCase("participation")) {
                    def.participation = reward;
                } else {
                    try {
                        // Trimmed before parsing, and a later key that parses to the same place
                        // replaces the earlier reward.
                        def.rewards.put(Integer.parseInt(key.trim()), reward);
                    } catch (NumberFormatException skip) {
                        log.warning("events/" + id + ".yml: rewards." + key + " is neither a place (1, 2, 3) nor participation.");
                    }
                }
            }
        }
        return def;
    }

    private static MobSpec mob(Map<?, ?> m, List<String> unknown) {
        Object t = m.get("type");
        if (t == null) {
            return null;
        }
        MobSpec spec = new MobSpec();
        try {
            // Trimmed and upper-cased, so zombie is read as ZOMBIE.
            spec.type = EntityType.valueOf(String.valueOf(t).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            unknown.add(String.valueOf(t));
            return null;
        }
        // Types that are not living or not spawnable are rejected and reported like unknown ones.
        if (!spec.type.isAlive() || !spec.type.isSpawnable()) {
            unknown.add(String.valueOf(t));
            return null;
        }
        // Weight and fromWave are at least 1, and points at least 0. Fractions are cut off by
        // intValue, so 2.9 becomes 2.
        spec.weight = Math.max(1, number(m.get("weight"), 1).intValue());
        spec.points = Math.max(0, number(m.get("points"), 1).doubleValue());
        spec.fromWave = Math.max(1, number(m.get("from-wave"), 1).intValue());
        // Only a value whose text is true, in any case, makes a baby; a missing key reads as the
        // text null and so gives false.
        spec.baby = Boolean.parseBoolean(String.valueOf(m.get("baby")));

        String level = m.get("level") == null ? "1" : String.valueOf(m.get("level")).trim();
        try {
            // Searching from index 1 lets a leading minus sign stand. For example, 3-7 gives 3 and
            // 7, -2 gives -2 for both, and 7-3 ends as 7 and 7 after the check below.
            int dash = level.indexOf('-', 1);
            spec.levelMin = Integer.parseInt((dash > 0 ? level.substring(0, dash) : level).trim());
            spec.levelMax = dash > 0 ? Integer.parseInt(level.substring(dash + 1).trim()) : spec.levelMin;
        } catch (NumberFormatException e) {
            // Any unparsable part resets both ends to 1.
            spec.levelMin = spec.levelMax = 1;
        }
        if (spec.levelMax < spec.levelMin) {
            spec.levelMax = spec.levelMin;
        }
        return spec;
    }

    /**
     * Numbers pass through as they are, and other values are parsed as doubles, so "2.5" gives
     * 2.5. Null or unparsable text gives the fallback.
     */
    private static Number number(Object value, Number fallback) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return value == null ? fallback : Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Reads one prize: a shulker box to carry it, items, and commands. */
    private static Reward reward(ConfigurationSection s) {
        Reward reward = new Reward();
        reward.shulkerColor = s.getString("shulker.color");
        reward.shulkerName = s.getString("shulker.name");
        reward.commands.addAll(s.getStringList("commands"));
        for (Map<?, ?> row : s.getMapList("items")) {
            ItemSpec item = new ItemSpec();
            item.material = text(row.get("material"));
            item.protectionStone = text(row.get("protectionstones"));
            item.safeStone = text(row.get("safe-stone"));
            // Rows naming none of the three sources are skipped.
            if (item.material == null && item.protectionStone == null && item.safeStone == null) {
                continue;
            }
            item.amount = Math.max(1, number(row.get("amount"), 1).intValue());
            item.name = text(row.get("name"));
            item.unbreakable = Boolean.parseBoolean(String.valueOf(row.get("unbreakable")));
            Object lore = row.get("lore");
            if (lore != null) {
                item.lore.addAll(Schedule.strings(lore));
            }
            Object enchants = row.get("enchants");
            // Enchantment keys are trimmed and lower-cased, while values are kept as text.
            if (enchants instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) enchants).entrySet()) {
                    item.enchants.put(String.valueOf(e.getKey()).trim().toLowerCase(Locale.ROOT),
                            String.valueOf(e.getValue()));
                }
            }
            reward.items.add(item);
        }
        return reward;
    }

    /**
     * Null and blank values both become null, so callers only need to test for null.
     */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : s;
    }

    /** Picks one of the mobs allowed in a wave, weighted. */
    MobSpec roll(int wave, Random rng) {
        // Sums the weights of the mobs whose fromWave has been reached.
        int total = 0;
        for (MobSpec m : mobs) {
            if (m.fromWave <= wave) {
                total += m.weight;
            }
        }
        if (total <= 0) {
            // When no mob is allowed yet, any mob is picked with equal chance. This needs mobs to
            // be non-empty, which load otherwise reports as a problem.
            return mobs.get(rng.nextInt(mobs.size()));
        }
        int pick = rng.nextInt(total);
        for (MobSpec m : mobs) {
            // Subtracts each eligible weight until pick goes negative. With weights 3 and 1, a
            // pick of 0 to 2 gives the first mob and 3 gives the second.
            if (m.fromWave <= wave && (pick -= m.weight) < 0) {
                return m;
            }
        }
        return mobs.get(0);
    }

    /**
     * Rolls a mob's level: centred further up its range the later the wave, with a spread of a
     * quarter of the range (at least 1) either side, clamped to the range.
     */
    int level(MobSpec m, int wave, Random rng) {
        if (m.levelMax <= m.levelMin) {
            return m.levelMin;
        }
        // Progress runs from 0 on wave 1 to 1 on the last wave, and is 1 when there is only a
        // single wave.
        double progress = waves <= 1 ? 1.0 : (double) (wave - 1) / (waves - 1);
        int span = m.levelMax - m.levelMin;
        int centre = m.levelMin + (int) Math.round(span * progress);
        int slack = Math.max(1, span / 4);
        int value = centre - slack + rng.nextInt((slack * 2) + 1);
        // For example, a range of 1 to 9 over 5 waves on wave 3 gives progress 0.5, centre 5 and
        // slack 2, so the level falls between 3 and 7. On wave 5 the centre is 9, and values above
        // it are clamped to 9.
        return Math.max(m.levelMin, Math.min(m.levelMax, value));
    }
}
