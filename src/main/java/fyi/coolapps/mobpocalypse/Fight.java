/*
 * Bukkit listeners that decide how combat around the running event's mobs is scored and limited.
 * Each handler fetches the current EventRun, returns at once when none is running, and uses
 * run.mine to tell event mobs apart. Damage handlers feed run.hit with credit capped at the mob's
 * remaining health. The run's fire map links a burning mob to the player who lit it, so afterburn
 * ticks and burn deaths credit that player. onDeath then reports the kill through run.died or
 * run.voided. Event weapons carry a persistent data mark, copied from the item onto projectiles at
 * launch and checked when they hit.
 */
package fyi.coolapps.mobpocalypse;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Combat listeners for event mobs: hits, afterburn, deaths, block damage, infighting, event weapons
 * and the player side of a running event.
 */
final class Fight implements Listener {

    /** A plain /tp to a single name. */
    private static final Pattern TP = Pattern.compile(
            "^/(?:minecraft:|essentials:)?tp\\s+(\\S+)\\s*$", Pattern.CASE_INSENSITIVE);

    private final Mobpocalypse plugin;

    Fight(Mobpocalypse plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on every call, so each handler sees the run that is current when its event fires;
     * null means no event is running.
     */
    private EventRun run() {
        return plugin.engine().run();
    }

    /**
     * The weapon behind a damage event and the player it counts for, as [weapon name, player,
     * item-or-null]; null when the damage does not come from a player's weapon.
     */
    private static Object[] weapon(EntityDamageByEntityEvent e) {
        Entity by = e.getDamager();
        if (by instanceof Player) {
            // melee counts only for a direct or sweep attack
            if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                    && e.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return null;
            ItemStack item = ((Player) by).getInventory().getItemInMainHand();
            // The item is kept in the third slot so onHit can read its enchantments; projectiles
            // leave that slot null.
            return new Object[] { Pure.weapon(item.getType().name()), by, item };
        }
        // A projectile counts for the player who shot it. In Bukkit a Trident is also an
        // AbstractArrow, so it must be tested first or it would be named bow. Any other
        // projectile, such as a snowball, falls through to null.
        if (by instanceof Projectile p && p.getShooter() instanceof Player shooter) {
            if (by instanceof Trident) return new Object[] { "trident", shooter, null };
            if (by instanceof AbstractArrow a) {
                return new Object[] { a.isShotFromCrossbow() ? "crossbow" : "bow", shooter, null };
            }
        }
        return null;
    }

    /** Counts the hit and remembers who landed a fire hit: afterburn credits that player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        EventRun run = run();
        // MONITOR with ignoreCancelled means only damage that still goes through after every other
        // handler is counted; players and entities outside the run are skipped.
        if (run == null || !(e.getEntity() instanceof LivingEntity mob)
                || e.getEntity() instanceof Player || !run.mine(e.getEntity())) return;
        Object[] w = weapon(e);
        if (w == null || !run.def.weapons.contains(w[0])) return;       // not a weapon on the list
        // weapon always puts a Player in the second slot, so this cast cannot fail.
        Player player = (Player) w[1];
        if (!run.plays(player)) return;
        // damage counts up to the mob's remaining health
        run.hit(mob, player, Math.min(e.getFinalDamage(), mob.getHealth()));
        boolean lit = e.getDamager().getFireTicks() > 0;   // a burning damager (flaming arrow)
        // For melee the held item alone decides: a sword without Fire Aspect clears lit even when
        // the player is burning.
        if (w[2] instanceof ItemStack item) {
            lit = item.getEnchantmentLevel(Enchantment.FIRE_ASPECT) > 0;
        }
        // Each later fire hit overwrites the entry, so the last player to land one gets the
        // afterburn credit; a hit without fire leaves the entry as it was.
        if (lit) run.fire.put(mob.getUniqueId(), player.getUniqueId());
    }

    /**
     * Afterburn damage counts for whoever lit the mob; fire, lava or a hot floor take that credit
     * away.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(EntityDamageEvent e) {
        EventRun run = run();
        // Damage from entities is counted in onHit; only environmental damage is handled here.
        if (run == null || e instanceof EntityDamageByEntityEvent
                || !(e.getEntity() instanceof LivingEntity mob) || !run.mine(e.getEntity())) return;
        EntityDamageEvent.DamageCause c = e.getCause();
        if (c == EntityDamageEvent.DamageCause.FIRE_TICK) {                 // afterburn
            UUID by = run.fire.get(mob.getUniqueId());
            // If the lighter is offline, Bukkit.getPlayer gives null and the burn tick is not
            // credited.
            Player player = by == null ? null : Bukkit.getPlayer(by);
            if (player != null) run.hit(mob, player, Math.min(e.getFinalDamage(), mob.getHealth()));
        } else if (c == EntityDamageEvent.DamageCause.LAVA || c == EntityDamageEvent.DamageCause.FIRE
                || c == EntityDamageEvent.DamageCause.HOT_FLOOR) {
            // After real fire, lava or a hot floor, the burning is no longer credited to anyone,
            // so later ticks and a burn death score nothing.
            run.fire.remove(mob.getUniqueId());
        }
    }

    /** Notes the blow that is going to kill an event mob. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLastBlow(EntityDamageEvent e) {
        EventRun run = run();
        if (run == null || !(e.getEntity() instanceof LivingEntity mob)
                || e.getEntity() instanceof Player || !run.mine(e.getEntity())) return;
        // Compares the damage with the health before it applies; 6 final damage on 6 health counts
        // as lethal. Entity hits arrive here too, since they are a subclass of EntityDamageEvent.
        if (e.getFinalDamage() >= mob.getHealth()) run.lastBlow(mob);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(EntityDeathEvent e) {
        EventRun run = run();
        LivingEntity mob = e.getEntity();
        if (mob instanceof Player) return;
        // Checked before the run lookup, so a fading mob loses its drops even when no run is
        // active.
        if (plugin.engine().fading(mob)) {
            e.getDrops().clear();                // a fading mob drops nothing
            e.setDroppedExp(0);
            return;
        }
        if (run == null || !run.mine(mob)) return;
        // The last damage cause picks the killer: a hit with a listed weapon credits that player,
        // a burn tick credits whoever lit the mob, and anything else leaves killer null and
        // byWeapon false.
        EntityDamageEvent last = mob.getLastDamageCause();
        Player killer = null;
        boolean byWeapon = false;
        if (last instanceof EntityDamageByEntityEvent d) {
            Object[] w = weapon(d);
            if (w != null && run.def.weapons.contains(w[0])) {
                killer = (Player) w[1];
                byWeapon = true;
            }
        } else if (last != null && last.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK) {
            UUID by = run.fire.get(mob.getUniqueId());       // the burn counts for whoever lit it
            killer = by == null ? null : Bukkit.getPlayer(by);
            byWeapon = killer != null;
        }
        // Without weapon or burn credit, the vanilla killer still decides the zone check, but
        // run.died receives only the credited killer.
        Player credited = killer != null ? killer : mob.getKiller();
        // a kill made from inside a zone scores nothing and drops nothing
        if (credited != null && plugin.zones().inside(credited.getLocation())) {
            e.getDrops().clear();
            e.setDroppedExp(0);
            // The mob is handed to run.voided instead of run.died.
            run.voided(mob);
            credited.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(
                            plugin.messages().raw("zone.no-score")));
            return;
        }
        // Drops are cleared only when the event turns vanilla drops off; run.died is reached
        // either way.
        if (!run.def.vanillaDrops) {
            e.getDrops().clear();
            e.setDroppedExp(0);
        }
        run.died(mob, killer, byWeapon);
    }

    /** No sun sets a sunproof event mob on fire. */
    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent e) {
        EventRun run = run();
        if (run == null || e instanceof EntityCombustByEntityEvent // fire from entities still burns
                || e instanceof EntityCombustByBlockEvent) return; // and so does fire from blocks
        // Only plain combust events get this far, and the sun's burning is one of them; a sunproof
        // event cancels them for its mobs.
        if (run.def.sunproof && run.mine(e.getEntity())) e.setCancelled(true);
    }

    /** Explosions of event mobs break no blocks unless the event allows block damage. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        EventRun run = run();
        if (run == null || run.def.blockDamage) return;
        // Clearing the block list keeps the explosion and its damage to entities but breaks no
        // blocks.
        if (run.mine(e.getEntity())) e.blockList().clear();
    }

    /** Event mobs change no blocks unless the event allows block damage. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent e) {
        EventRun run = run();
        // Only living event mobs are stopped; falling blocks and other non-living entities still
        // change blocks.
        if (run == null || run.def.blockDamage || e.getEntity() instanceof Player
                || !(e.getEntity() instanceof LivingEntity) || !run.mine(e.getEntity())) return;
        e.setCancelled(true);
    }

    /** A converted mob stays part of the event. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent e) {
        EventRun run = run();
        if (run == null || !run.mine(e.getEntity())
                || e.getTransformedEntities().isEmpty()) return;
        // Only the first resulting entity is passed to run.became; if one mob turns into several,
        // the rest are not linked to the run.
        run.became(e.getEntity(), e.getTransformedEntities().get(0));
    }

    /**
     * Event mobs do not hurt each other, and hurt no non-player at all when the event is for
     * players only.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInfight(EntityDamageByEntityEvent e) {
        // Runs at LOW, so the cancel is in place before onHit at MONITOR, which ignores cancelled
        // hits and never counts a blocked one.
        EventRun run = run();
        if (run == null || e.getEntity() instanceof Player) return;
        Entity by = e.getDamager();
        // A projectile is judged by its shooter, so an arrow counts as its skeleton's attack.
        if (by instanceof Projectile p && p.getShooter() instanceof Entity shooter) by = shooter;
        if (by instanceof Player || !(by instanceof LivingEntity) || !run.mine(by)) return;
        // With onlyPlayers set, an event mob hurts no non-player at all; otherwise it is only
        // blocked from hurting fellow event mobs.
        if (run.def.onlyPlayers || run.mine(e.getEntity())) e.setCancelled(true);
    }

    /** An event mob that hurts a player is marked as engaged. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerHurt(EntityDamageByEntityEvent e) {
        EventRun run = run();
        if (run == null || !(e.getEntity() instanceof Player)) return;
        Entity by = e.getDamager();
        if (by instanceof Projectile p && p.getShooter() instanceof Entity shooter) by = shooter;
        // Projectiles are traced back to their shooter as in onInfight, so ranged attackers are
        // marked engaged too.
        if (run.mine(by)) run.engaged(by.getUniqueId());
    }

    /** An event weapon only hurts entities that belong to a run. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEventWeapon(EntityDamageByEntityEvent e) {
        // LOWEST priority puts this cancel ahead of every other handler, including the counting in
        // onHit.
        boolean marked = false;
        Entity by = e.getDamager();
        if (by instanceof Player p) {
            marked = plugin.rewards().eventWeapon(p.getInventory().getItemInMainHand());
        } else if (by instanceof Projectile) {
            // Projectiles carry the mark set by onShoot or onThrow instead of an item.
            marked = by.getPersistentDataContainer().has(weaponKey(), PersistentDataType.INTEGER);
        }
        // Only entities holding the plugin's run key as a string may be hurt; hits with a marked
        // weapon on anything else, players included, are cancelled.
        if (marked && !e.getEntity().getPersistentDataContainer().has(plugin.runKey(), PersistentDataType.STRING)) {
            e.setCancelled(true);
        }
    }

    /** A projectile shot from an event bow carries the mark. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (plugin.rewards().eventWeapon(e.getBow()) && e.getProjectile() != null) {
            e.getProjectile().getPersistentDataContainer().set(weaponKey(), PersistentDataType.INTEGER, 1);
        }
    }

    /**
     * Tridents are thrown without an EntityShootBowEvent, so the weapon is read from the hand: the
     * main hand if it holds a trident, otherwise the off hand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onThrow(ProjectileLaunchEvent e) {
        if (e.getEntity() instanceof Trident
                && e.getEntity().getShooter() instanceof Player p) {
            ItemStack item = p.getInventory().getItemInMainHand();
            if (item.getType() != Material.TRIDENT) item = p.getInventory().getItemInOffHand();
            if (plugin.rewards().eventWeapon(item)) e.getEntity().getPersistentDataContainer().set(weaponKey(), PersistentDataType.INTEGER, 1);
        }
    }

    /** An event weapon cannot be used up on the anvil to improve another item. */
    @EventHandler
    public void onAnvil(PrepareAnvilEvent e) {
        var left = e.getInventory().getItem(0);
        var right = e.getInventory().getItem(1);
        // Slot 1 holds the item that is used up; an event weapon may only be combined into another
        // event weapon, and any other pairing gets no result.
        if (plugin.rewards().eventWeapon(right) && !plugin.rewards().eventWeapon(left)) {
            e.setResult(null);
        }
    }

    private NamespacedKey weaponKey() {
        // A new key is built on each call; keys with the same namespace and name are equal, so
        // every instance reads the same stored mark.
        return new NamespacedKey(plugin, "event-weapon");
    }

    /**
     * Event mobs do not target other event mobs, and target no non-player at all when the event is
     * for players only.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        EventRun run = run();
        // A null target means the mob is dropping its target, which is never blocked, and players
        // may always be targeted.
        if (run == null || e.getTarget() == null || e.getTarget() instanceof Player) return;
        if (run.mine(e.getEntity()) && (run.def.onlyPlayers || run.mine(e.getTarget()))) {
            e.setCancelled(true);
        }
    }

    /** Fireworks marked harmless deal no damage. */
    @EventHandler(ignoreCancelled = true)
    public void onFirework(EntityDamageByEntityEvent e) {
        // The mark comes from the rewards' harmless key; such fireworks hurt nothing, players
        // included.
        if (e.getDamager() instanceof Firework && e.getDamager().getPersistentDataContainer()
                .has(plugin.rewards().harmlessKey(), PersistentDataType.INTEGER)) {
            e.setCancelled(true);
        }
    }

    /** A player who dies in the event's place, or who has a score, is reported to the run. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent e) {
        EventRun run = run();
        if (run == null) return;
        Player p = e.getEntity();
        // The death location decides inside. A scored player who dies elsewhere is still reported
        // but drops items as usual.
        boolean inside = run.inPlace(p.getLocation());
        if (inside || run.scores.containsKey(p.getUniqueId())) run.playerDied(p);
        // inside a fixed place the event may let players keep inventory and levels
        if (inside && !run.place.equals("players") && run.def.keepInventory) {
            e.setKeepInventory(true);
            e.setKeepLevel(true);
            // Keeping inventory does not empty the drop list, so both are cleared to avoid
            // duplicate items.
            e.getDrops().clear();
            e.setDroppedExp(0);
        }
    }

    /** Players due to be returned respawn at the arena. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent e) {
        EventRun run = run();
        // Only players listed in data().returns are redirected; when arena.spawn gives null, the
        // normal respawn point stands.
        if (run == null || run.arena == null
                || !plugin.data().returns.containsKey(e.getPlayer().getUniqueId())) return;
        Location at = run.arena.spawn();
        if (at != null) e.setRespawnLocation(at);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Joins for which Mobpocalypse.npc is true are ignored entirely.
        if (Mobpocalypse.npc(p)) return;
        plugin.engine().joined(p);
        if (plugin.data().pending.containsKey(p.getUniqueId())) {
            p.sendMessage(plugin.messages().line("prize.waiting"));
        }
        // remind the player of the next event shortly after joining when it is close enough
        if (plugin.settings().announceOnJoin && plugin.engine().run() == null) {
            long until = plugin.data().next.at - System.currentTimeMillis();
            // Example: announceDays 3 with the next event 2 days away gives until 172,800,000 ms,
            // below the 259,200,000 ms limit, so a reminder is scheduled; a non-positive next.at
            // or a time already past sends none.
            if (plugin.data().next.at > 0 && until > 0
                    && until <= plugin.settings().announceDays * 86_400_000L) {
                // 60 ticks is three seconds at the normal 20 ticks per second; the online check
                // covers a player who left in between.
                Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                    @Override public void run() {
                        if (p.isOnline()) plugin.engine().remind(p);
                    }
                }, 60L);
            }
        }
    }

    /**
     * A /tp to the key of an event that is not an online player's name is cancelled and sends the
     * player to that event instead.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Runs at LOWEST, so the command is cancelled before other handlers or the command itself
        // see it.
        if (!plugin.pro()) return;
        // Accepts /tp, /minecraft:tp or /essentials:tp, in any case, with exactly one argument:
        // "/tp arena" matches, "/tp a b" does not.
        Matcher m = TP.matcher(e.getMessage());
        if (!m.matches()) return;
        String key = m.group(1);
        // An online player with exactly that name takes precedence, so a /tp to that player still
        // works when the name equals an event key.
        if (plugin.engine().byKey(key) == null || Bukkit.getPlayerExact(key) != null) return;
        e.setCancelled(true);
        plugin.engine().go(e.getPlayer(), key);
    }
}
