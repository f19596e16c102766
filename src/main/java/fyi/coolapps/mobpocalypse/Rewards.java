/*
 * Builds prize items from config specs, optionally packs them into shulker boxes, and delivers
 * them to a winner, storing whatever cannot be handed over as owed in the plugin's data. give
 * drives the flow: make for each item spec, box when boxing applies, hand for an online player,
 * data().owe for the remainder, and finally console commands when Pro is on. claim later runs hand
 * again over the pending list and writes back what is still left. Two persistent-data keys tag
 * spawned fireworks and minted weapons, so other code can recognise them through harmlessKey and
 * eventWeapon.
 */
package fyi.coolapps.mobpocalypse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Turns the config's prizes into items, and GIVES them.
 *
 * <p>Whatever cannot be handed to a winner at once -- a full inventory, another world, a winner who is
 * offline or dead -- is stored as owed in the data, to be claimed later when there is room.
 */
final class Rewards {

    private final Mobpocalypse plugin;
    /**
     * Used only to roll enchantment levels through Pure.level.
     */
    private final Random random = new Random();

    /** Marks a firework as harmless. */
    private final NamespacedKey harmless;

    /** Marks a weapon that an event handed out as a prize. */
    private final NamespacedKey weaponKey;

    Rewards(Mobpocalypse plugin) {
        this.plugin = plugin;
        // Both keys are namespaced by the plugin; their strings must stay the same, because items
        // and entities already tagged carry exactly these keys.
        this.harmless = new NamespacedKey(plugin, "firework");
        this.weaponKey = new NamespacedKey(plugin, "event-weapon");
    }

    /**
     * Returns the same key that firework writes, so other code can look for it on a firework's
     * container.
     */
    NamespacedKey harmlessKey() {
        return harmless;
    }

    // --- WEAPONS AN EVENT HAS MINTED -----------------------------------------

    /** Weapons only: swords, axes, bows, crossbows, tridents and maces. */
    static boolean weapon(Material m) {
        // Matches on the enum name, so every material ending in _SWORD or _AXE counts: IRON_SWORD
        // is true, while DIAMOND_PICKAXE is false because it ends in KAXE, not _AXE.
        String name = m.name();
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.equals("BOW")
                || name.equals("CROSSBOW") || name.equals("TRIDENT") || name.equals("MACE");
    }

    /** Did an event mint this very weapon. */
    boolean eventWeapon(ItemStack item) {
        // Without meta there can be no tag; any INTEGER stored under weaponKey counts, whatever
        // its value.
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(weaponKey, PersistentDataType.INTEGER);
    }

    // --- FILLING A REWARD FROM THE EVENT ---------------------------------------

    /**
     * Fills in the placeholders {player} {event} {place} {points} {date} of a reward's name, lore and commands.
     */
    static String fill(String s, String player, String event, String place,
                       String points, String date) {
        // Each token is replaced in turn, so every argument must be non-null or String.replace
        // throws; a value that itself contains a later token, such as a player value holding
        // {date}, is filled in again by the later step.
        return s.replace("{player}", player)
                .replace("{event}", event)
                .replace("{place}", place)
                .replace("{points}", points)
                .replace("{date}", date);
    }

    // --- GIVING ----------------------------------------------------------------

    /**
     * Hands a reward to a winner.
     *
     * @param reward  the reward; may be null or empty
     * @param who     whose it is
     * @param name    the winner's name, for the placeholders
     * @param event   the event's name
     * @param place   where they came
     * @param points  the points, as text
     * @param date    the date, as text
     */
    void give(EventDef.Reward reward, UUID who, String name,
               String event, String place, String points, String date) {
        // Nothing at all happens for a null or empty reward, commands included.
        if (reward == null || reward.empty()) return;

        List<ItemStack> items = new ArrayList<>();
        for (EventDef.ItemSpec spec : reward.items) {
            ItemStack item = make(spec, name, event, place, points, date);
            // Specs that make cannot build come back null and are dropped; make has already logged
            // why.
            if (item != null) items.add(item);
        }

        Settings settings = plugin.settings();
        // Boxing needs the global setting, a colour on the reward and at least one built item.
        boolean shulker = settings.shulker && reward.shulkerColor != null && !items.isEmpty();
        if (shulker) items = box(reward, items, name, event, place, points, date);

        // An online winner gets what fits at once; the rest is owed and can be claimed later.
        Player online = Bukkit.getPlayer(who);
        // hand returns what did not fit; an offline winner keeps the whole list, all of which
        // becomes owed.
        if (online != null && online.isOnline()) items = hand(online, items);

        if (!items.isEmpty()) {
            // Leftovers are stored under the winner's UUID; the message goes to any Player object
            // found, even one not reported online.
            plugin.data().owe(who, items);
            if (online != null) online.sendMessage(plugin.messages().line("prize.waiting"));
        }

        // The commands of a prize are run only with Pro.
        if (!plugin.pro()) return;

        // Colour codes are translated and then stripped, so commands get the event name as plain
        // text.
        String plain = ChatColor.stripColor(Compat.color(event)); // event may carry colour codes
        for (String command : reward.commands) {
            // A leading slash is dropped and blank results are skipped, so " /give {player}
            // diamond " with player Alex runs "give Alex diamond".
            String filled = fill(command, name, plain, place, points, date).trim();
            if (filled.startsWith("/")) filled = filled.substring(1);
            if (filled.isEmpty()) continue;
            // The console runs it.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), filled);
        }
    }

    /**
     * Puts as much as fits into the player's inventory, and hands back what did not fit.
     *
     * <p>Outside the reward worlds, or while the player is dead, nothing is handed over.
     */
    List<ItemStack> hand(Player player, List<ItemStack> items) {
        List<ItemStack> kept = new ArrayList<>();
        // Items are handed over only in a reward world and while the player is alive; otherwise
        // everything is returned as kept.
        boolean here = plugin.settings().rewardWorlds.applies(player.getWorld().getName())
                && !player.isDead();
        if (!here) {
            kept.addAll(items);
        } else {
            // addItem returns what did not fit: 80 arrows into an inventory with room for 64 leave
            // 16 in kept.
            for (ItemStack item : items)
                kept.addAll(player.getInventory().addItem(item).values());
        }
        return kept;
    }

    /**
     * Hands out whatever is waiting for this player, as far as it will go: the rest stays owed.
     *
     * @return how many items are STILL waiting, or -1 when nothing was.
     */
    int claim(Player player) {
        // Reads the pending map directly; no entry, or an empty one, reports -1.
        List<ItemStack> held = plugin.data().pending.get(player.getUniqueId());
        if (held == null || held.isEmpty()) return -1;

        List<ItemStack> kept = hand(player, held);
        // The entry is removed once everything was delivered, so the next claim returns -1;
        // otherwise it is replaced by the leftovers, and touch marks the data as changed in both
        // cases.
        if (kept.isEmpty()) plugin.data().pending.remove(player.getUniqueId());
        else plugin.data().pending.put(player.getUniqueId(), kept);
        plugin.data().touch();
        // 0 means all was delivered, which is distinct from the -1 for nothing waiting.
        return kept.size();
    }

    /** Puts items into shulker boxes of the reward's colour, and names them. */
    private List<ItemStack> box(EventDef.Reward reward, List<ItemStack> items,
                                   String player, String event, String place, String points, String date) {
        // The colour is upper-cased and given the suffix, so "red" becomes RED_SHULKER_BOX; an
        // unknown colour falls back to the plain shulker box.
        Material kind = Material.matchMaterial(reward.shulkerColor.trim().toUpperCase(Locale.ROOT) + "_SHULKER_BOX");
        if (kind == null) kind = Material.SHULKER_BOX;

        // A shulker box holds 27 stacks: more goes into boxes of its own.
        List<ItemStack> out = new ArrayList<>();
        Iterator<ItemStack> left = items.iterator();
        // Each pass fills one new box, so 30 items become two boxes holding 27 and 3.
        while (left.hasNext()) {
            ItemStack stack = new ItemStack(kind);
            ItemMeta raw = stack.getItemMeta();
            // The fallback returns the items loose instead of boxed.
            if (!(raw instanceof BlockStateMeta)) {
                // No shulker box after all: the prizes simply arrive loose.
                out.addAll(items);
                return out;
            }
            BlockStateMeta meta = (BlockStateMeta) raw;
            BlockState state = meta.getBlockState();
            if (!(state instanceof ShulkerBox)) {
                out.addAll(items);
                return out;
            }
            ShulkerBox box = (ShulkerBox) state;

            // Stops at 27 slots or when the items run out, whichever comes first.
            for (int slot = 0; slot < 27 && left.hasNext(); slot++) {
                box.getInventory().setItem(slot, left.next());
            }
            // The block state is a snapshot, so the filled inventory reaches the item only when it
            // is written back here and then stored with setItemMeta.
            meta.setBlockState(box);
            // Every box of one reward gets the same filled-in name.
            if (reward.shulkerName != null)
                meta.setDisplayName(Compat.label(fill(reward.shulkerName, player, event, place, points, date), ChatColor.WHITE));

            stack.setItemMeta(meta);
            out.add(stack);
        }
        return out;
    }

    /**
     * Builds a prize's item from one block of config, or null when it cannot be built.
     */
    ItemStack make(EventDef.ItemSpec spec, String player, String event, String place,
                    String points, String date) {
        // Protection stones come from ProtectionStones, safe stones from config.yml; both need Pro.
        if (spec.protectionStone != null) {
            // Without Pro a stone prize yields null and is dropped from the reward.
            if (!plugin.pro()) return null;

            ItemStack stone = plugin.hooks().protectionStone(spec.protectionStone);
            if (stone == null) {
                plugin.getLogger().info("A prize's protection block (" + spec.protectionStone
                        + ") was left out: ProtectionStones isn't installed or has no such block.");
                return null;
            }
            // Clamped to 1..64: an amount of 0 gives 1, and 100 gives 64.
            stone.setAmount(Math.max(1, Math.min(64, spec.amount)));
            return stone;
        }

        if (spec.safeStone != null) {
            if (!plugin.pro()) return null;

            // Only the upper bound is applied here; zones().item gets the amount as it stands
            // otherwise.
            ItemStack stone = plugin.zones().item(spec.safeStone, Math.min(64, spec.amount));
            if (stone == null)
                plugin.getLogger().info("A prize's safe stone (" + spec.safeStone
                        + ") was left out: config.yml has no such tier.");
            return stone;
        }

        // matchMaterial resolves the config name; isItem rejects materials that exist only as
        // blocks.
        Material material = Material.matchMaterial(spec.material);
        if (material == null || !material.isItem()) {
            plugin.getLogger().info("A prize's item (" + spec.material + ") was left out: this server's Minecraft has no such item.");
            return null;
        }

        // Clamped to the material's own stack size: 10 ender pearls stay 10 because they stack to
        // 16, while 5 swords become 1.
        ItemStack item = new ItemStack(material, Math.max(1, Math.min(material.getMaxStackSize(), spec.amount)));
        ItemMeta meta = item.getItemMeta();
        // An item without meta is returned plain: no name, lore, tag or enchantments.
        if (meta == null) return item;

        if (spec.name != null)
            meta.setDisplayName(Compat.label(fill(spec.name, player, event, place, points, date), ChatColor.WHITE));

        if (!spec.lore.isEmpty()) {
            List<String> lore = new ArrayList<>();
            // Lore lines default to gray, the name to white.
            for (String line : spec.lore) lore.add(Compat.label(fill(line, player, event, place, points, date), ChatColor.GRAY));
            meta.setLore(lore);
        }

        // Unbreakable, with that line hidden from the tooltip.
        if (spec.unbreakable) {
            meta.setUnbreakable(true);
            meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        }

        // Enchantment levels are rolled up to the server's cap.
        int cap = plugin.settings().maxEnchantLevel;

        // Enchantments that are none of Minecraft's: those are left to UberEnchant, after the meta is set.
        List<String[]> foreign = new ArrayList<>();

        // An event weapon is marked, and gets a lore line saying so.
        boolean marked = plugin.settings().eventWeapons && weapon(item.getType());
        if (marked) {
            // eventWeapon checks only that this key is present; the stored 1 is not read.
            meta.getPersistentDataContainer().set(weaponKey, PersistentDataType.INTEGER, 1);

            // The event-weapon line is appended after any configured lore.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            lore.add(Compat.color(plugin.messages().raw("prize.event-weapon")));
            meta.setLore(lore);
        }

        for (Map.Entry<String, String> entry : spec.enchants.entrySet()) {
            // A level is rolled for each enchantment from its config value, bounded by cap.
            int level = Pure.level(entry.getValue(), cap, random);

            // Items that are not marked event weapons get the key through Pure.noSharpness.
            String name = marked ? entry.getKey() : Pure.noSharpness(entry.getKey());

            // If that changed the key and smite is already listed, it is left out.
            if (!name.equals(entry.getKey()) && spec.enchants.containsKey("smite")) continue;

            // Names outside Minecraft's namespace, or unknown to the server, come back null and
            // are deferred to UberEnchant.
            Enchantment enchantment = enchantment(name);
            if (enchantment == null) {
                // The original config key is kept and the level stored as text, which is parsed
                // back below.
                foreign.add(new String[] { entry.getKey(), String.valueOf(level) });
                continue;
            }

            // Ignoring vanilla's level restriction.
            meta.addEnchant(enchantment, level, true);
        }
        // The meta is stored before the UberEnchant hook runs, so the hook works on the finished
        // item and its changes are not overwritten by this meta.
        item.setItemMeta(meta);

        for (String[] e : foreign) {
            // Short-circuits: without Pro the hook is never called and the enchantment is logged
            // as left out.
            boolean done = plugin.pro() && plugin.hooks().uberEnchant(item, e[0], Integer.parseInt(e[1]));

            // Logged like the rest of a prize that could not be built, rather than silently thrown away.
            if (!done) {
                plugin.getLogger().info("A prize's enchantment (" + e[0]
                        + ") was left out: it is neither one of Minecraft's nor one of UberEnchant's"
                        + (plugin.pro() ? "." : ", or it needs Pro."));
            }
        }
        return item;
    }

    /** Reads an enchantment by its plain Minecraft name. */
    private static Enchantment enchantment(String key) {
        // Normalises the name: " Minecraft:Sharpness" becomes "sharpness", while "uber:foo" still
        // holds a colon and yields null.
        key = key.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
        if (key.indexOf(':') >= 0) return null; // another namespace: not one of Minecraft's
        // Only characters valid in a key are let through to NamespacedKey.minecraft; anything else
        // that throws there is caught and treated as unknown.
        if (!key.matches("[a-z0-9_.-]+")) return null;
        try {
           return Enchantment.getByKey(NamespacedKey.minecraft(key));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // --- A FIREWORK -------------------------------------------------------------

    /**
     * Sets one off above a player, and flags it as harmless.
     */
    void firework(Player player) {
        try {
            // Spawned 1.5 blocks above the player's feet.
            Firework firework = player.getWorld().spawn(
                    player.getLocation().add(0, 1.5, 0), Firework.class);

            FireworkMeta meta = firework.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.ORANGE, Color.YELLOW)
                    .withFade(Color.WHITE)
                    .trail(true)
                    .build());
            // Power sets how long the rocket flies before it bursts.
            meta.setPower(1);
            firework.setFireworkMeta(meta);

            // The tag goes on the entity under the key that harmlessKey returns; a spawn failure
            // anywhere above skips the firework without an error.
            firework.getPersistentDataContainer().set(harmless, PersistentDataType.INTEGER, 1);

        } catch (RuntimeException ignored) {
            // A firework that cannot be spawned is simply skipped.
        }
    }
}
