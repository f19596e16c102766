/*
 * Wraps server API lookups that differ between versions behind fallbacks. Attribute and particle
 * constants are found by name, the server's getTPS and the Warden's setAnger are found
 * reflectively, and message colour codes are translated, including hex. Each reflective lookup
 * runs once and is kept in a static field guarded by a read flag, so later calls reuse the result,
 * even a failed one. Health reads and attribute scaling share the same cached attributes. Failures
 * return a fallback value or do nothing instead of reaching the caller.
 */
package fyi.coolapps.mobpocalypse;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * The few places where a name has to be looked up rather than the constant used directly, so the
 * plugin runs on server versions that spell these differently. Lookups are cached, and every
 * failure falls back rather than throwing.
 */
final class Compat {

    private Compat() {
    }

    // ---------------------------------------------------------- Attributes

    private static Attribute health;
    /**
     * Cached constants, null when neither name exists; in that case health and damage are skipped
     * by every caller below.
     */
    private static Attribute damage;
    private static boolean attributesRead;

    /**
     * Returns the first public static field of Attribute, under the given names, that holds an
     * Attribute, or null. A missing field or any runtime error just moves on to the next name.
     */
    private static Attribute attribute(String... names) {
        for (String name : names) {
            try {
                Object value = Attribute.class.getField(name).get(null);
                if (value instanceof Attribute) {
                    return (Attribute) value;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static void attributes() {
        if (attributesRead) {
            return;
        }
        // Set before the lookups, so a name that resolves to null is not searched for again on
        // later calls.
        attributesRead = true;
        // Read through getField under both names the API has used, the first that exists winning.
        health = attribute("GENERIC_MAX_HEALTH", "MAX_HEALTH");
        damage = attribute("GENERIC_ATTACK_DAMAGE", "ATTACK_DAMAGE");
    }

    /** The mob's maximum health, or 0 when the server will not say. */
    static double maxHealth(LivingEntity entity) {
        attributes();
        // getValue includes modifiers, so this is the effective maximum rather than the base
        // value.
        AttributeInstance instance = health == null ? null : entity.getAttribute(health);
        return instance == null ? 0.0 : instance.getValue();
    }

    /** Multiplies a mob's maximum health (capped at 1024) and attack damage, healing it to full. */
    static void scale(LivingEntity entity, double healthFactor, double damageFactor) {
        attributes();
        AttributeInstance instance = health == null ? null : entity.getAttribute(health);
        if (instance != null && healthFactor > 0) {
            // Scales the base value, not the effective one. For example, a base of 20 times 1.5
            // gives 30, while 600 times 2 is capped to 1024.
            instance.setBaseValue(Math.min(1024.0, instance.getBaseValue() * healthFactor));
            // Heals to the effective value after the change, with modifiers included.
            entity.setHealth(instance.getValue());
        }
        instance = damage == null ? null : entity.getAttribute(damage);
        // A factor of 0 or below leaves the attribute alone, and damage has no cap.
        if (instance != null && damageFactor > 0) {
            instance.setBaseValue(instance.getBaseValue() * damageFactor);
        }
    }

    // ------------------------------------------------------------ Particles

    /** The coloured dust particle, or {@code null} when this version has it under neither name. */
    static Particle dust() {
        // Not cached: valueOf runs on every call, and an unknown name moves on to the next one.
        for (String name : new String[] {"DUST", "REDSTONE"}) {
            try {
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /** The first value of the server's {@code getTPS}, or 20 when it is unknown. */
    static double tps() {
        // The method is looked up on the server's runtime class only once. getMethod finds only
        // public methods, and a failed lookup stays null, so every later call returns 20.
        if (!tpsRead) {
            tpsRead = true;
            try {
                tps = Bukkit.getServer().getClass().getMethod("getTPS");
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                tps = null;
            }
        }
        if (tps == null) {
            return 20.0;
        }
        try {
            Object value = tps.invoke(Bukkit.getServer());
            // Anything but a non-empty double array, or a failed invoke, counts as unknown and
            // gives 20.
            return value instanceof double[] && ((double[]) value).length > 0 ? ((double[]) value)[0] : 20.0;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 20.0;
        }
    }

    private static Method tps;
    private static boolean tpsRead;

    /** Colour codes for a message, {@code &} style and with hex as {@code &#RRGGBB}. */
    static String color(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Needs all eight characters of &#RRGGBB to be in range and six valid digits.
            // Otherwise the & is copied as it is and left for the alternate-code pass below.
            if (c == '&' && i + 7 < s.length() && s.charAt(i + 1) == '#' && hex(s, i + 2)) {
                // Hex is written as §x followed by each digit behind its own §.
                out.append('§').append('x');
                for (int k = 0; k < 6; k++) {
                    // For example, &#FF8800 becomes §x§f§f§8§8§0§0.
                    out.append('§').append(Character.toLowerCase(s.charAt(i + 2 + k)));
                }
                // Skips the seven characters after the &; the loop's own increment then steps past
                // the last digit.
                i += 7;
            } else {
                out.append(c);
            }
        }
        // Turns the remaining & codes into §. The hex sequences already use §, so they pass
        // through unchanged.
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    /** Six hex digits, either case. */
    private static boolean hex(String s, int from) {
        for (int k = 0; k < 6; k++) {
            // Character.digit returns -1 for a character that is not a digit in base 16. The
            // caller has already checked that all six positions are in range.
            if (Character.digit(s.charAt(from + k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** A coloured label, with the fallback colour put in front when it does not start with a colour code. */
    static String label(String s, ChatColor fallback) {
        String coloured = color(s);
        // Only checks whether the first character is §, so an uncoloured or empty result gets the
        // fallback put in front.
        return coloured.startsWith(String.valueOf('§')) ? coloured : fallback + coloured;
    }

    // ----------------------------------------------------- Warden anger

    private static Method setAnger;
    private static boolean angerLooked;

    /**
     * Makes a Warden angry at the player. Looked up reflectively so the plugin still runs on
     * versions that have no Warden at all.
     */
    static void anger(Entity mob, Player at) {
        // Other mobs return at once, so the reflective lookup only happens once a Warden is seen.
        if (!mob.getType().name().equals("WARDEN")) {
            return;
        }
        try {
            if (!angerLooked) {
                // Set before the lookup so it runs only once. If the lookup throws, setAnger stays
                // null and later calls do nothing.
                angerLooked = true;
                Class<?> warden = Class.forName("org.bukkit.entity.Warden");
                setAnger = warden.getMethod("setAnger", Entity.class, int.class);
            }
            if (setAnger != null) {
                setAnger.invoke(mob, at, 150);
            }
        } catch (Throwable ignored) {
            // A failed invoke clears the method too, so one failure turns anger off for all later
            // calls.
            setAnger = null;
        }
    }

    /** The plain smoke particle; it has been SMOKE_NORMAL on some versions and SMOKE on others. */
    static Particle smoke() {
        try {
            // SMOKE is tried first, and SMOKE_NORMAL only when that name is unknown.
            return Particle.valueOf("SMOKE");
        } catch (IllegalArgumentException ignored) {
            return Particle.valueOf("SMOKE_NORMAL");
        }
    }
}
