/*
 * Holds the plugin's arithmetic and parsing as static functions with no server state: duration and
 * clock text, weapon kinds and lists, level scaling and random levels, kill-point splitting,
 * weighted picking that avoids recent repeats, ranking and point formatting. Each function handles
 * bad input by falling back or clamping instead of throwing, so callers can pass raw config values
 * straight in.
 */
package fyi.coolapps.mobpocalypse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * The plugin's logic as pure functions: values in, values out, no Bukkit
 * types anywhere in the signatures, so it can be tested without a server.
 */
final class Pure {

    private Pure() {}

    /**
     * "45m" / "2h" / "90" → seconds. A bare number is minutes. Anything
     * malformed or negative falls back rather than throwing.
     */
    static long seconds(Object raw, long fallback) {
        if (raw == null) return fallback;
        var s = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return fallback;
        // The last character picks the unit; any other character, a digit included, counts as
        // minutes, so "90" is 5400 seconds and "45m" is 2700.
        var unit = switch (s.charAt(s.length() - 1)) {
            case 's' -> 1L; case 'm' -> 60L; case 'h' -> 3600L; case 'd' -> 86400L; case 'w' -> 604800L;
            default -> 60L;
        };
        // The suffix is cut only when it is not a digit, so an unknown letter, as in "3x", is read
        // as 3 minutes.
        if (!Character.isDigit(s.charAt(s.length() - 1))) s = s.substring(0, s.length() - 1).trim();
        try {
            var n = Long.parseLong(s);
            return n < 0 ? fallback : n * unit;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Whole seconds → {@code 1:37} / {@code 2:05:00}. */
    static String clock(long seconds) {
        var s = Math.max(0, seconds);
        // 97 gives 0 hours, 1 minute and 37 seconds, printed "1:37"; 7500 gives "2:05:00".
        // Negative input shows as 0:00.
        var h = s / 3600; var m = s % 3600 / 60; var r = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, r) : String.format(Locale.ROOT, "%d:%02d", m, r);
    }

    /** The weapons that "any" and "all" expand to. */
    static final List<String> WEAPONS = Arrays.asList("sword", "axe", "mace", "trident", "bow", "crossbow");

    /** The weapon kind of a material name; an empty hand is "hand". */
    static String weapon(String material) {
        var m = material == null ? "AIR" : material.toUpperCase(Locale.ROOT);
        if (m.equals("AIR") || m.endsWith("_AIR")) return "hand";
        if (m.endsWith("_SWORD")) return "sword";
        if (m.endsWith("_PICKAXE")) return "pickaxe";
        if (m.endsWith("_AXE")) return "axe";
        if (m.endsWith("_SHOVEL")) return "shovel";
        if (m.endsWith("_HOE")) return "hoe";
        if (m.equals("MACE")) return "mace";
        if (m.equals("TRIDENT")) return "trident";
        if (m.equals("BOW")) return "bow";
        if (m.equals("CROSSBOW")) return "crossbow";
        return "other";
    }

    /**
     * Expand a {@code weapons:} list: "any"/"all" is every weapon, "melee" and
     * "ranged" are the families, and anything else names one weapon directly.
     * Nothing usable falls back.
     */
    static Set<String> weapons(Collection<?> raw, Set<String> fallback) {
        if (raw == null || raw.isEmpty()) return fallback;
        var out = new LinkedHashSet<String>();
        for (var w : raw) {
            var t = String.valueOf(w).trim().toLowerCase(Locale.ROOT);
            if (t.equals("any") || t.equals("all")) out.addAll(WEAPONS);
            else if (t.equals("ranged")) { out.add("bow"); out.add("crossbow"); }
            else if (t.equals("melee")) { out.add("sword"); out.add("axe"); out.add("mace"); out.add("trident"); }
            else if (!t.isEmpty()) out.add(t);
        }
        return out.isEmpty() ? fallback : out;
    }

    /** The base value raised by {@code perLevelPercent} percent per level. */
    static double leveled(double base, int level, double perLevelPercent) {
        // Negative levels and percentages count as zero, so the result never drops below base:
        // base 10, level 3 and 5 percent give 10 × 1.15 = 11.5.
        return base * (1.0 + Math.max(0, level) * Math.max(0.0, perLevelPercent) / 100.0);
    }

    /**
     * Splits a kill's points among the players who damaged the mob.
     *
     * @param shareAll true splits the reward by damage share; false pays the
     *                 given player only, if they dealt damage
     */
    static Map<UUID, Double> split(Map<UUID, Double> damage, double points, boolean shareAll, UUID lastHit, double maxHealth) {
        var out = new LinkedHashMap<UUID, Double>();
        if (points <= 0 || damage == null) return out;
        var total = 0.0;
        for (var d : damage.values()) if (d != null && d > 0) total += d;
        // Only positive damage counts; with none recorded, no one is paid.
        if (total <= 0) return out;
        // A mob that took clearly less recorded damage than its health pays
        // only that fraction of the points.
        var worth = maxHealth <= 0 || total >= maxHealth - 1 ? points : points * total / maxHealth;
        if (!shareAll) {
            var d = lastHit == null ? null : damage.get(lastHit);
            if (d != null && d > 0) out.put(lastHit, worth);
            return out;
        }
        for (var e : damage.entrySet())
            if (e.getValue() != null && !(e.getValue() <= 0)) out.put(e.getKey(), worth * e.getValue() / total);
        return out;
    }

    /**
     * "1-3" → 1..3 (inclusive, random per call); a bare number is exact.
     * Capped at {@code max} when it is positive, and never below 1.
     */
    static int level(Object range, int max, Random rng) {
        var s = String.valueOf(range).trim();
        int lo, hi;
        try {
            // The search starts at index 1 so a leading minus sign belongs to the number. "-2" is
            // then a bare value, which the final clamp lifts to 1.
            var cut = s.indexOf('-', 1);
            if (cut > 0) { lo = Integer.parseInt(s.substring(0, cut).trim()); hi = Integer.parseInt(s.substring(cut + 1).trim()); }
            else { lo = hi = (int) Math.round(Double.parseDouble(s)); }
        } catch (NumberFormatException e) {
            lo = hi = 1;
        }
        // Reversed bounds are swapped, so "5-2" behaves as "2-5".
        if (hi < lo) { var t = lo; lo = hi; hi = t; }
        var level = lo + (hi > lo ? rng.nextInt(hi - lo + 1) : 0);
        if (max > 0 && level > max) level = max;
        return Math.max(1, level);
    }

    /** The last n entries of recent, or all of recent when it is shorter. */
    static List<String> last(List<String> recent, int n) {
        return recent.subList(Math.max(0, recent.size() - n), recent.size());
    }

    /**
     * Pick an id by weight, keeping the last {@code noRepeat} results out of
     * the running. If that leaves nothing pickable, the window shrinks one
     * entry at a time; if nothing is ever pickable, the first id is returned.
     */
    static String pick(Map<String, Integer> weights, List<String> recent, int noRepeat, Random rng) {
        if (weights.isEmpty()) return null;
        var window = Math.max(0, noRepeat);
        for (var n = window; n >= 0; n--) {
            var blocked = last(recent, n);
            var pool = new ArrayList<String>();
            var total = 0;
            for (var e : weights.entrySet())
                if (!blocked.contains(e.getKey()) && e.getValue() > 0) { pool.add(e.getKey()); total += e.getValue(); }
            if (pool.isEmpty()) continue;
            // Each id owns a run of the roll range as long as its weight, in map order. With a at
            // weight 3 and b at weight 1, rolls 0 to 2 give a and roll 3 gives b. If recent is [a]
            // and noRepeat is 1, only b remains.
            var roll = rng.nextInt(total);
            for (var id : pool) { roll -= weights.get(id); if (roll < 0) return id; }
        }
        // Reached only when no id has a positive weight, even with nothing blocked.
        return weights.keySet().iterator().next();
    }

    /** One-based rank of {@code mine} against everyone's points — ties share a place. */
    static int place(Collection<Double> all, double mine) {
        var n = 1;
        // Scores 10, 7, 7 and 3 give a score of 7 the place 2; the small margin stops equal totals
        // from being split by rounding noise.
        for (var d : all) if (d != null && d > mine + 1e-9) n++;
        return n;
    }

    /** "sharpness" → "smite"; any other enchantment is returned as given. */
    static String noSharpness(String enchantment) {
        var n = enchantment.trim().toLowerCase(Locale.ROOT);
        // Anything else comes back exactly as given, with its case and spacing unchanged.
        return (n.equals("sharpness") || n.equals("minecraft:sharpness") || n.equals("damage_all")) ? "smite" : enchantment;
    }

    /** Uppercase the first character after any leading legacy colour codes. */
    static String capital(String line) {
        var i = 0;
        while (i + 1 < line.length() && line.charAt(i) == '\u00a7') i += 2;
        if (i >= line.length()) return line;
        return line.substring(0, i) + Character.toUpperCase(line.charAt(i)) + line.substring(i + 1);
    }

    /** Whole points read clean: 27890 not 27890.0, 6.5 stays 6.5. */
    static String points(double p) {
        // Rounds to one decimal first, so 6.46 shows as 6.5 and 27889.96 shows as 27890.
        var r = Math.round(p * 10) / 10.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }
}
