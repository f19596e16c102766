/*
 * Reflection bridge to optional plugins: find() reads each plugin's API once and stores Method or
 * MethodHandle objects, which the wrappers below call later. A null handle means that integration
 * is off, and each availability check only tests its key handle. Every call is wrapped so that a
 * failure yields a neutral value (false, -1, null or the unchanged text) and logs a warning at
 * most once per integration.
 */
package fyi.coolapps.mobpocalypse;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Optional integrations with other plugins, reached by reflection. Each one fails on its own; an
 * absent or broken one leaves Mobpocalypse on its own levels and prizes.
 */
final class Hooks {

    private final Logger log;

    private Object lmLevels;            // LevelledMobs' level interface
    private Object lmWrapperCompanion;  // LivingEntityWrapper.Companion
    private Method lmApply;             // applyLevelToMob with five parameters
    private Method lmWrap;              // companion.getInstance(LivingEntity)
    private Method lmFree;              // wrapper.free()
    private Method lmLevelOf;           // getLevelOfMob(LivingEntity)

    /**
     * Resolves an enchantment by name; used only together with ueAdd.
     */
    private Method ueByName;
    private Method ueAdd;               // UberUtils.addEnchantment

    private MethodHandle psByAlias;     // ProtectionStones.getProtectBlockFromAlias(String)
    private MethodHandle psByType;      // ProtectionStones.getBlockOptions(String)
    private MethodHandle psItem;        // ProtectionStones.createProtectBlockItem(PSProtectBlock)

    private NamespacedKey roseUnstackable;  // RoseStacker's unstackable flag
    private Method papiFill;            // PlaceholderAPI.setPlaceholders(Player, String)

    /**
     * Each flag limits its warning to once per Hooks instance; find does not reset them.
     */
    private boolean warnedLevel, warnedEnchant, warnedStone;

    Hooks(Logger log) {
        this.log = log;
    }

    boolean levelledMobs() {
        return lmApply != null;
    }

    boolean uberEnchant() {
        return ueAdd != null;
    }

    boolean protectionStones() {
        return psItem != null;
    }

    boolean roseStacker() {
        return roseUnstackable != null;
    }

    boolean placeholders() {
        return papiFill != null;
    }

    void find() {
        // The handles the availability checks and levelOf read are cleared first, so a plugin that
        // is missing now reads as absent even after an earlier find found it.
        lmApply = null;
        lmLevelOf = null;
        ueAdd = null;
        psItem = null;
        roseUnstackable = null;
        papiFill = null;

        if (on("LevelledMobs")) {
            try {
                Class<?> main = Class.forName("io.github.arcaneplugins.levelledmobs.LevelledMobs");
                // getInstance is static, so invoke gets null as its target.
                Object instance = main.getMethod("getInstance").invoke(null);
                lmLevels = main.getMethod("getLevelInterface").invoke(instance);
                Class<?> wrapper = Class.forName("io.github.arcaneplugins.levelledmobs.wrappers.LivingEntityWrapper");
                // The static Companion field holds the object whose getInstance wraps a
                // LivingEntity.
                lmWrapperCompanion = wrapper.getField("Companion").get(null);
                lmWrap = lmWrapperCompanion.getClass().getMethod("getInstance", LivingEntity.class);
                lmFree = wrapper.getMethod("free");
                // Methods are picked by name and parameter count from the runtime class rather
                // than by exact signature; if several match, the last one seen is kept.
                for (Method m : lmLevels.getClass().getMethods()) {
                    if (m.getName().equals("applyLevelToMob") && m.getParameterTypes().length == 5) lmApply = m;
                    if (m.getName().equals("getLevelOfMob") && m.getParameterTypes().length == 1
                            && m.getParameterTypes()[0] == LivingEntity.class) lmLevelOf = m;
                }
            } catch (Throwable t) {
                // Clearing lmApply alone makes levelledMobs() and level() report the integration
                // as absent.
                lmApply = null;
                log.warning("LevelledMobs is installed but its API could not be read (" + t
                        + "); event mobs get Mobpocalypse's own levels.");
            }
        }
        if (on("UberEnchant")) {
            try {
                Class<?> ench = Class.forName("me.sciguymjm.uberenchant.api.UberEnchantment");
                ueByName = ench.getMethod("getByName", String.class);
                ueAdd = Class.forName("me.sciguymjm.uberenchant.api.utils.UberUtils")
                        .getMethod("addEnchantment", ench, ItemStack.class, int.class);
            } catch (Throwable t) {
                ueAdd = null;
                log.warning("UberEnchant is installed but its API could not be read (" + t
                        + "); its enchantments are left out of the prizes.");
            }
        }
        if (on("ProtectionStones")) {
            try {
                Class<?> main = Class.forName("dev.espi.protectionstones.ProtectionStones");
                Class<?> block = Class.forName("dev.espi.protectionstones.PSProtectBlock");
                // publicLookup finds only public members; a missing or changed signature throws,
                // and the catch then turns the hook off.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                psByAlias = lookup.findStatic(main, "getProtectBlockFromAlias",
                        MethodType.methodType(block, String.class));
                psByType = lookup.findStatic(main, "getBlockOptions",
                        MethodType.methodType(block, String.class));
                psItem = lookup.findStatic(main, "createProtectBlockItem",
                        MethodType.methodType(ItemStack.class, block));
            } catch (Throwable t) {
                psItem = null;
                log.warning("ProtectionStones is installed but its API could not be read (" + t
                        + "); protection blocks are left out of the prizes.");
            }
        }
        // For RoseStacker no class is loaded; only a key in its namespace is built for marking
        // mobs.
        Plugin rose = Bukkit.getPluginManager().getPlugin("RoseStacker");
        if (rose != null && rose.isEnabled()) {
            roseUnstackable = new NamespacedKey(rose, "unstackable");
        }
        if (on("PlaceholderAPI")) {
            try {
                papiFill = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
                        .getMethod("setPlaceholders", Player.class, String.class);
            } catch (Throwable t) {
                // Unlike the other hooks, a failure here is not logged.
                papiFill = null;
            }
        }
    }

    private static boolean on(String plugin) {
        Plugin p = Bukkit.getPluginManager().getPlugin(plugin);
        return p != null && p.isEnabled();
    }

    /** LevelledMobs levels the mob; false when it is absent or failed. */
    boolean level(LivingEntity mob, int level) {
        if (lmApply == null) return false;
        try {
            // The wrapper from getInstance must be freed after use, which is why the apply call
            // sits inside its own try with finally.
            Object wrapper = lmWrap.invoke(lmWrapperCompanion, mob);
            try {
                lmApply.invoke(lmLevels, wrapper, level, false, true, null);
            } finally {
                lmFree.invoke(wrapper);      // the wrapper is always freed
            }
            return true;
        } catch (Throwable t) {
            if (!warnedLevel) {
                warnedLevel = true;
                log.warning("LevelledMobs could not level an event mob (" + cause(t)
                        + "); Mobpocalypse's own levels are used meanwhile.");
            }
            return false;
        }
    }

    /** The mob's LevelledMobs level, or -1 when it is not known. */
    int levelOf(LivingEntity mob) {
        if (lmLevelOf == null) return -1;
        try {
            Object v = lmLevelOf.invoke(lmLevels, mob);
            // Any non-Integer result, null included, also gives -1.
            return v instanceof Integer i ? i : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** UberEnchant puts the named enchantment of a prize on the item. */
    boolean uberEnchant(ItemStack item, String name, int level) {
        if (ueAdd == null) return false;
        try {
            Object ench = ueByName.invoke(null, name);
            // For example, "ns:name" that is not found as given is retried as "name"; a name with
            // no colon, or one starting with a colon, is not retried.
            if (ench == null && name.indexOf(':') > 0) {     // retry without the namespace
                ench = ueByName.invoke(null, name.substring(name.indexOf(':') + 1));
            }
            if (ench == null) return false;
            // addEnchantment is static, so null is the invoke target.
            ueAdd.invoke(null, ench, item, level);
            return true;
        } catch (Throwable t) {
            if (!warnedEnchant) {
                warnedEnchant = true;
                log.warning("UberEnchant could not put " + name + " on a prize (" + cause(t) + ").");
            }
            return false;
        }
    }

    /** ProtectionStones builds the protection block named by its alias or type, ready to hand out. */
    ItemStack protectionStone(String alias) {
        if (psItem == null) return null;
        try {
            Object block = psByAlias.invokeWithArguments(alias);
            // The alias lookup comes first; if it gives null, the same string is tried as a block
            // type.
            if (block == null) block = psByType.invokeWithArguments(alias);
            if (block == null) return null;
            Object item = psItem.invokeWithArguments(block);
            return item instanceof ItemStack s ? s : null;
        } catch (Throwable t) {
            if (!warnedStone) {
                warnedStone = true;
                log.warning("ProtectionStones could not make the block " + alias + " (" + cause(t) + ").");
            }
            return null;
        }
    }

    /** The unstackable flag keeps RoseStacker from stacking an event mob. */
    void unstackable(Entity mob) {
        if (roseUnstackable == null) return;
        try {
            // Any runtime failure while setting the flag is ignored, and the mob stays stackable.
            mob.getPersistentDataContainer().set(roseUnstackable, PersistentDataType.INTEGER, 1);
        } catch (RuntimeException ignored) {
        }
    }

    /** PlaceholderAPI fills in the player's placeholders when it is present. */
    String fill(Player player, String text) {
        // Text with no '%' cannot hold a placeholder, so the reflective call is skipped; null text
        // comes back as null.
        if (papiFill == null || text == null || text.indexOf('%') < 0) return text;
        try {
            // String.valueOf turns a null result into the text "null".
            return String.valueOf(papiFill.invoke(null, player, text));
        } catch (Throwable t) {
            return text;
        }
    }

    private static String cause(Throwable t) {
        // Method.invoke wraps the real exception in an InvocationTargetException, so its cause is
        // reported when there is one.
        Throwable c = t.getCause() == null ? t : t.getCause();
        return String.valueOf(c);
    }
}
