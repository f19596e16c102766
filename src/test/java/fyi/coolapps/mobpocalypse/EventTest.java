/* An event from its start to its prizes, played through the stand-in server as players and the console would. */
package fyi.coolapps.mobpocalypse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays whole event runs end to end through Host and checks what players see and what is saved.
 * The helpers start the zombie-horde event with two players, find the mobs the current EventRun
 * tracks, and kill them through the server's damage path. Each test then reads the engine's run,
 * its scores map and the lines Host recorded. Time moves only through Host.seconds, so spawning,
 * action bars, pruning, sweeping and the time limit all happen on those ticks. Several tests stop
 * or restart the server in the same folder to check what data.yml carries across, and FightTest
 * reuses the static helpers.
 */
class EventTest {

    /**
     * JUnit gives each test its own folder, so data.yml and edited event files from one test never
     * reach another.
     */
    @TempDir
    File dir;

    /** Zombie Horde falls due with Alex and Bob online, has started and spawned its first mobs. */
    static Host running(File dir) {
        // Wraps a fresh Host in the overload below.
        return running(new Host(dir));
    }

    static Host running(Host h) {
        // Two players are joined because a due zombie-horde waits until two are online. Two ticked
        // seconds let the engine start the run and spawn its first mobs. The assert fails at once
        // if it did not start. Taking an existing Host lets a test edit config and reload before
        // the run begins.
        h.due("zombie-horde");
        h.join("Alex");
        h.join("Bob");
        h.seconds(2);
        assertNotNull(h.plugin.engine().run(), "the due event started");
        return h;
    }

    /** The live mobs of the running event. */
    static List<LivingEntity> mobs(Host h) {
        // Needs a running event: engine().run() is dereferenced for each entity. Only living
        // entities the run tracks are kept, in the world's iteration order.
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : h.world.getEntities())
            if (e instanceof LivingEntity l && h.plugin.engine().run().tracks(e)) out.add(l);
        return out;
    }

    /** A live mob of the running event. */
    static LivingEntity mob(Host h) {
        List<LivingEntity> all = mobs(h);
        // An AssertionError with a message is clearer than an index error when nothing has spawned
        // yet.
        if (all.isEmpty()) throw new AssertionError("no event mob alive");
        return all.get(0);
    }

    /** The player strikes the mob with a sword, through the server's damage path. */
    static EntityDeathEvent kill(Host h, Player p, LivingEntity mob) {
        // An empty hand gets an iron sword so the kill counts as a listed weapon. An item already
        // held is kept, which lets other tests strike with a fire-aspect or prize weapon. 1000
        // damage kills in one hit, and the death event the server returns lets callers inspect
        // drops.
        if (p.getInventory().getItemInMainHand().getType() == Material.AIR)
            p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        return h.server.damage(new EntityDamageByEntityEvent(p, mob, DamageCause.ENTITY_ATTACK, 1000));
    }

    static boolean has(Player p, Material m) {
        for (ItemStack it : p.getInventory().getContents()) if (it != null && it.getType() == m) return true;
        return false;
    }

    static double score(Host h, Player p) {
        Double s = h.plugin.engine().run().scores.get(p.getUniqueId());
        // A player with no entry in scores counts as 0, so tests compare numbers without null
        // checks.
        return s == null ? 0 : s;
    }

    // A due event starts, spawns marked mobs on land around players, and a listed weapon scores.
    @Test
    void dueEventStartsSpawnsAndScores() {
        Host h = running(dir);
        EventRun run = h.plugin.engine().run();
        // Both players get the start title and boss bar. Before any kill, left equals the full
        // 300.
        assertTrue(h.shown("[Alex] title: Zombie Horde | Defeat 300 mobs in 6 waves"));
        assertTrue(h.shown("[Bob] bossbar: Zombie Horde | Wave 1/6 | 300 left"));
        assertTrue(h.shown("has begun! Defeat 300 mobs in 6 waves in 30:00."));
        assertEquals(10, run.alive(), "ten spawns the first second");
        Location me = h.server.getPlayerExact("Alex").getLocation();
        for (Entity e : h.world.getEntities()) {
            if (!run.tracks(e)) continue;
            Location at = e.getLocation();
            // Each tracked mob must carry the run id under the plugin's key and stand on a solid
            // block with a non-solid block at its feet. It must also lie 15 to 33 blocks from Alex
            // horizontally, one block of slack on each side of the 16–32 ring.
            assertEquals(run.id, e.getPersistentDataContainer().get(h.plugin.runKey(),
                    org.bukkit.persistence.PersistentDataType.STRING));
            Material under = h.world.getBlockAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).getType();
            assertTrue(under.isSolid() && !h.world.getBlockAt(at).getType().isSolid(), "on land: " + e);
            double d = Math.hypot(at.getX() - me.getX(), at.getZ() - me.getZ());
            assertTrue(d >= 15 && d <= 33, "16-32 blocks out: " + d);
        }
        Player alex = h.server.getPlayerExact("Alex");
        assertNotNull(kill(h, alex, mob(h)));
        // The first kill takes left from 300 to 299.
        assertTrue(score(h, alex) >= 1, "a sword kill scores");
        assertEquals(299, run.left());
        Player bob = h.server.getPlayerExact("Bob");
        // Bob's hit goes to server.damage directly, not through kill, so he keeps a bare hand. The
        // mob still goes down (298 left) but Bob gains no score.
        h.server.damage(new EntityDamageByEntityEvent(bob, mob(h), DamageCause.ENTITY_ATTACK, 1000));
        assertEquals(0, score(h, bob), "a bare hand is no listed weapon");
        assertEquals(298, run.left());
        // The action bar is refreshed on the next second with the points formatted by Pure.points
        // and the rank.
        h.seconds(1);
        assertTrue(h.shown("[Alex] actionbar: " + Pure.points(score(h, alex)) + " points | Place #1"));
    }

    // A resumed run that reaches its time limit ends with its ranking and hands out the prizes.
    @Test
    void timeUpRanksAndRewards() throws Exception {
        Host h = new Host(dir);
        // Builds a saved run by hand: 1799 of the 1800 seconds in 30:00 have passed, with 40 down.
        // Five players are keyed by offline UUID, each with points, name and reached.
        MemoryConfiguration c = new MemoryConfiguration();
        c.set("event", "zombie-horde");
        c.set("place", "players");
        c.set("clans", false);
        c.set("elapsed", 1799L);
        c.set("down", 40);
        c.set("boss-down", false);
        String[] names = { "Alex", "Bea", "Cid", "Dan", "Eve" };
        int[] points = { 50, 40, 30, 12, 5 };
        for (int i = 0; i < names.length; i++) {
            String k = "players." + Server.offlineUuid(names[i]) + ".";
            c.set(k + "points", (double) points[i]);
            c.set(k + "name", names[i]);
            c.set(k + "reached", 1000L + i);
        }
        // With this section in the plugin's data, the restart brings it back as the current run.
        h.plugin.data().run = c;
        h.restart();
        assertNotNull(h.plugin.engine().run(), "the saved run goes on");
        // Bea and Cid stay offline so the test can check that their prizes are owed.
        Player alex = h.join("Alex"), dan = h.join("Dan"), eve = h.join("Eve");
        // Capping the loop at 30 seconds makes a run that never ends fail the assert below instead
        // of hanging. The sleep lets real time pass between ticked seconds.
        for (int i = 0; i < 30 && h.plugin.engine().run() != null; i++) {
            Thread.sleep(100);
            h.seconds(1);
        }
        assertNull(h.plugin.engine().run(), "over at 30:00");
        assertTrue(h.shown("[console] chat: [Mobpocalypse] Time's up! Zombie Horde ended with 40/300 mobs down."));
        assertTrue(h.shown("[Alex] chat: #1 Alex - 50 points"));
        assertTrue(h.shown("[Dan] chat: [Mobpocalypse] You scored 12 points and finished #4."));
        // Alex has 50 points, first place, and gets only the first-place box. Dan has 12, fourth,
        // and gets the participation items. Eve's 5 points earn nothing, so every slot stays null.
        assertTrue(has(alex, Material.RED_SHULKER_BOX) && !has(alex, Material.COOKED_BEEF), "first place prize only");
        assertTrue(has(dan, Material.COOKED_BEEF)
                && has(dan, Material.EXPERIENCE_BOTTLE), "participation prize");
        for (ItemStack it : eve.getInventory().getContents()) assertNull(it, "5 points: below the minimum");
        // Bea placed second with 40 points while offline, so her prize goes to pending under her
        // UUID.
        assertTrue(h.plugin.data().pending.containsKey(Server.offlineUuid("Bea")), "offline winners are owed");
        assertTrue(h.plugin.data().history.contains("zombie-horde"));
    }

    // A prize that does not fit is owed, survives a restart in data.yml, and claim hands it over.
    @Test
    void owedPrizeSurvivesRestartAndIsClaimed() throws Exception {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex");
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        // The sword in slot 0 and stone in slots 1 to 35 fill all 36 main slots, so a prize cannot
        // fit.
        for (int s = 1; s < 36; s++) alex.getInventory().setItem(s, new ItemStack(Material.STONE, 64));
        kill(h, alex, mob(h));
        // Stopping early still hands out prizes. Alex's single kill puts him first.
        h.type(h.server.getConsoleSender(), "/mobpocalypse stop");
        assertTrue(h.shown("was stopped early, with 1/300 mobs down."));
        assertTrue(h.shown("[Alex] chat: [Mobpocalypse] You have prizes waiting!"));
        // With no room, the claim hands over nothing and the item stays owed.
        h.type(alex, "mobpocalypse claim");
        assertTrue(h.shown("[Alex] chat: [Mobpocalypse] 1 items still wait for you"));
        h.restart();
        assertTrue(Files.readString(h.file("data.yml").toPath()).contains("RED_SHULKER_BOX"));
        // Clearing lines makes sure the message checked next comes from this join.
        h.lines.clear();
        alex = h.join("Alex");
        assertTrue(h.shown("[Alex] chat: [Mobpocalypse] You have prizes waiting!"), "told on joining");
        h.type(alex, "mobpocalypse claim");
        assertTrue(h.shown("[Alex] chat: [Mobpocalypse] You have everything that was waiting for you."));
        assertTrue(has(alex, Material.RED_SHULKER_BOX));
        assertFalse(h.plugin.data().pending.containsKey(alex.getUniqueId()));
    }

    // An event running at shutdown is paused into data.yml and goes on after enable with its points.
    @Test
    void runningEventGoesOnAfterRestart() throws Exception {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex");
        kill(h, alex, mob(h));
        double had = score(h, alex);
        // Stopping without starting again lets the file and world be checked between shutdown and
        // enable.
        h.server.stop();
        String yml = Files.readString(h.file("data.yml").toPath());
        assertTrue(yml.contains("run:") && yml.contains("event: zombie-horde") && yml.contains("down: 1"), yml);
        // No entity keeps the run key after stop, so the resumed run begins with no leftover mobs.
        for (Entity e : h.world.getEntities())
            assertFalse(e.getPersistentDataContainer().has(h.plugin.runKey()), "mobs are cleared: " + e);
        h.start();
        assertTrue(h.shown("was running when the server stopped: it goes on, with 299 mobs left and the points it had."));
        assertEquals(had, score(h, h.join("Alex")));
        // A second player joins before ticking, as in running, so spawning can be checked.
        h.join("Bob");
        h.seconds(1);
        assertTrue(h.plugin.engine().run().alive() > 0, "spawning again");
        assertTrue(h.shown("[Alex] actionbar: " + Pure.points(had) + " points | Place #1"));
    }

    // A mob lost far from every player is pruned; marked mobs of another run are swept.
    @Test
    void lostMobsArePrunedAndStraysSwept() {
        Host h = running(dir);
        EventRun run = h.plugin.engine().run();
        LivingEntity lost = mob(h);
        // Moving the mob 200 blocks along x puts it far beyond the ring that mobs spawn in.
        lost.teleport(lost.getLocation().add(200, 0, 0));
        Entity stray = h.world.spawnEntity(h.world.getSpawnLocation().add(5, 0, 5), org.bukkit.entity.EntityType.ZOMBIE);
        // The zombie carries the run key with a different id, as a leftover of an earlier run
        // would.
        stray.getPersistentDataContainer().set(h.plugin.runKey(), org.bukkit.persistence.PersistentDataType.STRING, "old");
        // One second is enough for pruning but not for the sweep; the twenty seconds after it
        // reach the sweep.
        h.seconds(1);
        assertFalse(lost.isValid() || run.tracks(lost), "pruned");
        assertTrue(stray.isValid(), "sweeping comes every 20 seconds");
        h.seconds(20);
        assertFalse(stray.isValid(), "swept");
        assertEquals(0, run.down(), "neither counts as down");
    }

    // An event that spawns in water puts its mobs in the water around the player.
    @Test
    void waterEventSpawnsInWater() throws Exception {
        Host h = new Host(dir);
        File horde = h.file("events/zombie-horde.yml");
        // Appends spawn-in: water to the preset and reloads it before any run starts.
        Files.writeString(horde.toPath(), Files.readString(horde.toPath()) + "\nspawn-in: water\n");
        h.type(h.server.getConsoleSender(), "mobpocalypse reload");
        // Alex is moved to x 48, y 65, where the test expects water around him. Only he is online:
        // the console start goes ahead anyway.
        h.join("Alex").teleport(new Location(h.world, 48, 65, 0));
        h.type(h.server.getConsoleSender(), "mobpocalypse start horde");
        h.seconds(1);
        LivingEntity m = mob(h);
        assertEquals(Material.WATER, m.getLocation().getBlock().getType());
    }

    // A kill made from inside a safe zone scores nothing and drops nothing.
    @Test
    void killFromZoneScoresNothing() {
        Host h = running(dir);
        Player alex = h.server.getPlayerExact("Alex");
        // Alex stands inside the zone when he strikes, so the kill is made from it.
        assertTrue(h.plugin.zones().add("spawn", alex.getLocation(), 6));
        EntityDeathEvent death = kill(h, alex, mob(h));
        assertNotNull(death);
        // The mob still dies, but its drops are cleared, no points are added and left stays 300.
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, score(h, alex));
        assertEquals(300, h.plugin.engine().run().left(), "not counted as down");
        assertTrue(h.shown("[Alex] actionbar: Kills made from a safe zone score nothing."));
    }

    // %mobpocalypse_left% and %mobpocalypse_points% answer through PlaceholderAPI.
    @Test
    void placeholdersAnswerWhileRunning() {
        Host h = new Host(dir);
        Player alex = h.join("Alex");
        String text = "%mobpocalypse_left% left, %mobpocalypse_points% pts";
        // With no run, both placeholders answer 0.
        assertEquals("0 left, 0 pts", PlaceholderAPI.setPlaceholders(alex, text), "no event running");
        h.due("zombie-horde");
        // Alex already joined, so Bob makes the two players the due event waits for.
        h.join("Bob");
        h.seconds(2);
        assertEquals("300 left, 0 pts", PlaceholderAPI.setPlaceholders(alex, text));
        kill(h, alex, mob(h));
        assertEquals("299 left, " + Pure.points(score(h, alex)) + " pts", PlaceholderAPI.setPlaceholders(alex, text));
    }
}
