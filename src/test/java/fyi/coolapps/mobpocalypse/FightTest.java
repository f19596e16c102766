/* The combat rules the event rests on (Fight), each fired through the plugin manager as the game would. */
package fyi.coolapps.mobpocalypse;

import static fyi.coolapps.mobpocalypse.EventTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the combat rules one at a time by firing Bukkit events through the plugin manager or the
 * server's damage path. It reads back cancellation, block lists, anvil results, deaths and scores.
 * Most tests begin from EventTest.running, so a zombie-horde run with Alex and Bob is active and
 * mobs(h) returns its tracked mobs. Mobs spawned directly with spawnEntity are outsiders the run
 * does not track, used to show which rules touch only event mobs.
 */
class FightTest {

    @TempDir
    File dir;

    /** Fires the event through the plugin manager and tells whether a handler cancelled it. */
    static boolean cancelled(Host h, Event e) {
        h.server.getPluginManager().callEvent(e);
        // The cast requires a Cancellable event; any other event throws ClassCastException.
        return ((Cancellable) e).isCancelled();
    }

    /**
     * One point of melee damage: the hit alone does not kill, so tests can see what the listeners
     * do with it.
     */
    static EntityDamageByEntityEvent hit(Entity by, Entity on) {
        return new EntityDamageByEntityEvent(by, on, DamageCause.ENTITY_ATTACK, 1);
    }

    // Afterburn from a fire-aspect hit credits the lighter; real fire or lava takes the credit away.
    @Test
    void afterburnCreditsTheLighter() {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex");
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        org.bukkit.inventory.meta.ItemMeta meta = sword.getItemMeta();
        // Fire Aspect II on the held sword is what makes Alex's hit light the mob.
        meta.addEnchant(Enchantment.FIRE_ASPECT, 2, true);
        sword.setItemMeta(meta);
        alex.getInventory().setItemInMainHand(sword);
        List<LivingEntity> mobs = mobs(h);
        LivingEntity lit = mobs.get(0), doused = mobs.get(1);
        // The mob's point value is stored on it under the plugin's points key, to compare with
        // Alex's score.
        Double worth = lit.getPersistentDataContainer().get(new NamespacedKey(h.plugin, "points"), PersistentDataType.DOUBLE);
        h.server.damage(hit(alex, lit));
        // A fatal fire tick with no attacker kills the lit mob. The score rising by exactly its
        // worth shows the burn is credited to Alex.
        h.server.damage(new EntityDamageEvent(lit, DamageCause.FIRE_TICK, 1000));
        assertTrue(lit.isDead());
        double once = score(h, alex);
        assertEquals(worth, once, 1e-9, "the burn counts as Alex's damage, and the death as his kill");
        h.server.damage(hit(alex, doused));
        // Lava between the lighting hit and the fatal burn clears Alex's credit, so the score
        // stays at once.
        h.server.damage(new EntityDamageEvent(doused, DamageCause.LAVA, 1));
        h.server.damage(new EntityDamageEvent(doused, DamageCause.FIRE_TICK, 1000));
        assertTrue(doused.isDead());
        assertEquals(once, score(h, alex), "after lava nobody is credited");
        Player bob = h.server.getPlayerExact("Bob");
        bob.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        // Bob's plain sword hit, then a fatal burn, shows that credit comes from fire aspect and
        // not from any recent hit.
        h.server.damage(hit(bob, mobs.get(2)));
        h.server.damage(new EntityDamageEvent(mobs.get(2), DamageCause.FIRE_TICK, 1000));
        assertEquals(0, score(h, bob), "a hit without fire aspect lights nothing");
        // All three count as down even when nobody scores: 300 - 3 = 297.
        assertEquals(297, h.plugin.engine().run().left(), "all three are down");
    }

    // Event mobs neither hurt nor target each other; with only-players off, others are fair game.
    @Test
    void noInfighting() throws Exception {
        Host h = new Host(dir);
        Path cfg = h.file("config.yml").toPath();
        // Turns only-players off and reloads before running, which is why running takes an
        // existing Host.
        Files.writeString(cfg, Files.readString(cfg).replace("only-players: true", "only-players: false"));
        h.type(h.server.getConsoleSender(), "mobpocalypse reload");
        running(h);
        Player alex = h.server.getPlayerExact("Alex");
        LivingEntity a = mobs(h).get(0), b = mobs(h).get(1);
        LivingEntity wild = (LivingEntity) h.world.spawnEntity(alex.getLocation(), EntityType.ZOMBIE);
        // Only damage and targeting between two event mobs are cancelled. With only-players off,
        // an event mob may hit a wild zombie as well as Alex.
        assertTrue(cancelled(h, hit(a, b)));
        assertFalse(cancelled(h, hit(a, wild)));
        assertFalse(cancelled(h, hit(a, alex)));
        assertFalse(cancelled(h, hit(wild, b)), "an outsider is not an event mob");
        assertTrue(cancelled(h, new EntityTargetLivingEntityEvent(a, b)));
        assertFalse(cancelled(h, new EntityTargetLivingEntityEvent(a, wild)));
        assertFalse(cancelled(h, new EntityTargetLivingEntityEvent(a, alex)));
    }

    // Event mobs do not burn in the sun and break or change no blocks; other fire and other mobs are untouched.
    @Test
    void sunproofAndNoBlockDamage() {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex");
        LivingEntity mob = mob(h);
        LivingEntity creeper = (LivingEntity) h.world.spawnEntity(alex.getLocation(), EntityType.CREEPER);
        // A combust event with no combuster is the sun's case and is cancelled for the event mob.
        // Fire set by Alex and the creeper's own burn are left alone.
        assertTrue(cancelled(h, new EntityCombustEvent(mob, 8)), "the sun");
        assertFalse(cancelled(h, new EntityCombustByEntityEvent(alex, mob, 8)));
        assertFalse(cancelled(h, new EntityCombustEvent(creeper, 8)));
        Block grass = h.world.getBlockAt(3, 64, 3);
        // The list must be mutable because a listener empties it rather than cancelling; List.of
        // would throw on removal.
        EntityExplodeEvent boom = new EntityExplodeEvent(mob, new ArrayList<>(List.of(grass)));
        h.server.getPluginManager().callEvent(boom);
        assertTrue(boom.blockList().isEmpty());
        EntityExplodeEvent wild = new EntityExplodeEvent(creeper, new ArrayList<>(List.of(grass)));
        h.server.getPluginManager().callEvent(wild);
        assertEquals(1, wild.blockList().size());
        // Turning a block to air is cancelled for an event mob.
        assertTrue(cancelled(h, new EntityChangeBlockEvent(mob, grass, Material.AIR)));
    }

    // Prize weapons hurt only event mobs and cannot feed an anvil; prize fireworks hurt nobody.
    @Test
    void prizesAreHarmlessOutsideTheEvent() {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex"), bob = h.server.getPlayerExact("Bob");
        EventDef.ItemSpec spec = new EventDef.ItemSpec();
        spec.material = "DIAMOND_SWORD";
        // The spec names only a material; make returns an item that eventWeapon recognises as a
        // prize weapon.
        ItemStack prize = h.plugin.rewards().make(spec, "Alex", "Zombie Horde", "place #1", "50", "today");
        assertTrue(h.plugin.rewards().eventWeapon(prize));
        alex.getInventory().setItemInMainHand(prize);
        LivingEntity wild = (LivingEntity) h.world.spawnEntity(alex.getLocation(), EntityType.ZOMBIE);
        // Held prize hits on Bob and on an untracked zombie are cancelled; only the run's mob can
        // be hurt.
        assertTrue(cancelled(h, hit(alex, bob)));
        assertTrue(cancelled(h, hit(alex, wild)));
        assertFalse(cancelled(h, hit(alex, mob(h))));
        // With the prize in the second anvil slot, the result is cleared. Putting a prize copy in
        // the first slot lets the combine go through.
        AnvilInventory anvil = new AnvilInventory();
        anvil.setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        anvil.setItem(1, prize);
        PrepareAnvilEvent use = new PrepareAnvilEvent(anvil, new ItemStack(Material.DIAMOND_SWORD));
        h.server.getPluginManager().callEvent(use);
        assertNull(use.getResult(), "an event weapon is not used up on another item");
        anvil.setItem(0, prize.clone());
        PrepareAnvilEvent both = new PrepareAnvilEvent(anvil, new ItemStack(Material.DIAMOND_SWORD));
        h.server.getPluginManager().callEvent(both);
        assertNotNull(both.getResult(), "two event weapons may be combined");
        h.plugin.rewards().firework(alex);
        Firework rocket = null;
        // Scans the world for the rocket that firework spawned, keeping the last Firework seen.
        for (Entity e : h.world.getEntities()) if (e instanceof Firework f) rocket = f;
        assertNotNull(rocket);
        // The prize rocket's explosion damage to its own owner is cancelled.
        assertTrue(cancelled(h, new EntityDamageByEntityEvent(rocket, alex, DamageCause.ENTITY_EXPLOSION, 5)));
    }

    // A player who dies in the event loses death-penalty percent of the points; no score, nothing lost.
    @Test
    void deathCostsPenaltyPercent() {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex"), bob = h.server.getPlayerExact("Bob");
        // Alex gains points from one kill before both players die from fall damage.
        kill(h, alex, mob(h));
        double had = score(h, alex);
        h.server.damage(new EntityDamageEvent(alex, DamageCause.FALL, 100));
        h.server.damage(new EntityDamageEvent(bob, DamageCause.FALL, 100));
        assertTrue(alex.isDead());
        // A 10 percent death-penalty leaves 0.9 of the points.
        assertEquals(had * 0.9, score(h, alex), 1e-9, "death-penalty 10");
        // Bob never scored, so his death must not create a score entry.
        assertFalse(h.plugin.engine().run().scores.containsKey(bob.getUniqueId()));
    }

    // A mob that transforms stays in the event, with its mark and slot, and its kill still scores.
    @Test
    void transformedMobStaysInEvent() {
        Host h = running(dir);
        EventRun run = h.plugin.engine().run();
        Player alex = h.server.getPlayerExact("Alex");
        LivingEntity zombie = mob(h);
        LivingEntity drowned = (LivingEntity) h.world.spawnEntity(zombie.getLocation(), EntityType.DROWNED);
        // The transform listener moves the mark and the tracked slot to the drowned. The zombie is
        // then removed, as the server does after a transform.
        h.server.getPluginManager().callEvent(new EntityTransformEvent(zombie, List.of(drowned)));
        zombie.remove();
        assertTrue(run.mine(drowned) && run.tracks(drowned) && !run.tracks(zombie));
        kill(h, alex, drowned);
        assertTrue(score(h, alex) > 0);
        // 299 left shows the drowned's death counts once, in the zombie's place.
        assertEquals(299, run.left());
    }

    // Spawning pauses while the server's TPS is under defaults.spawn.pause-below-tps (16).
    @Test
    void spawningPausesUnderLowTps() {
        Host h = new Host(dir);
        h.due("zombie-horde");
        h.join("Alex");
        h.join("Bob");
        // TPS is lowered before the run starts. 15.9 is just under 16, and three seconds give time
        // for the start and a spawn tick.
        h.server.setTPS(15.9);
        h.seconds(3);
        EventRun run = h.plugin.engine().run();
        assertNotNull(run);
        assertEquals(0, run.alive(), "no spawns at 15.9 TPS");
        // Exactly 16 resumes spawning, so the pause applies only strictly below the threshold. One
        // second then spawns the usual ten.
        h.server.setTPS(16);
        h.seconds(1);
        assertEquals(10, run.alive());
    }
}
