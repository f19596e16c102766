/*
 * Tests of the safe zones and the optional plugins while an event runs: mobs that step into a zone
 * are removed, zone edges are drawn by safe-zones.edge, safe stones refuse on the free tier, and
 * RoseStacker, when present, finds the event mobs marked unstackable.
 */
package fyi.coolapps.mobpocalypse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZonesTest {

    @TempDir
    File dir;
    Host h;

    @AfterEach
    void down() {
        if (h != null) h.server.stop();
    }

    /** The mobs of the running event, as the plugin marks them. */
    private List<Entity> eventMobs() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : h.world.getEntities())
            if (e.getPersistentDataContainer().has(h.plugin.runKey(), PersistentDataType.STRING)) out.add(e);
        return out;
    }

    // A mob that steps into a safe zone is removed, and edges are drawn only while an event runs.
    @Test
    void zoneRemovesIntrudersAndDrawsItsEdgeDuringEvents() {
        h = new Host(dir);
        Player alex = h.join("Alex");
        Location far = alex.getLocation().clone().add(30, 0, 0);
        assertTrue(h.plugin.zones().add("camp", far, 10));
        h.seconds(2);
        assertEquals(0, alex.particles(Particle.DUST), "safe-zones.edge event: no edge without an event");

        h.type(h.server.getConsoleSender(), "mobpocalypse start horde");
        h.seconds(2);
        assertTrue(alex.particles(Particle.DUST) > 0, "the edge is drawn while the event runs");
        List<Entity> mobs = eventMobs();
        assertFalse(mobs.isEmpty());
        Entity intruder = mobs.get(0);
        intruder.teleport(far);
        h.seconds(1);
        assertFalse(intruder.isValid(), "an intruding event mob is removed");
        assertFalse(h.plugin.engine().run().tracks(intruder));
    }

    // On the free tier a safe stone is not placed, and /tp <key> is left to the server.
    @Test
    void proOnlyStonesAndTpRefuseOnTheFreeTier() {
        h = new Host(dir);
        Player alex = h.join("Alex");
        BlockPlaceEvent place = new BlockPlaceEvent(alex.getLocation().getBlock(),
                h.plugin.zones().item("small", 1), alex);
        h.server.getPluginManager().callEvent(place);
        assertTrue(place.isCancelled());
        assertTrue(h.shown("[Alex] chat: " + ChatColor.stripColor(h.plugin.messages().line("stone.off"))));
        assertTrue(h.plugin.zones().all().isEmpty());

        h.type(h.server.getConsoleSender(), "mobpocalypse start horde");
        PlayerCommandPreprocessEvent tp = new PlayerCommandPreprocessEvent(alex, "/tp horde");
        h.server.getPluginManager().callEvent(tp);
        assertFalse(tp.isCancelled());
    }

    // With RoseStacker on the server, event mobs carry its unstackable flag.
    @Test
    void roseStackerFindsEventMobsUnstackable() {
        h = new Host(dir);
        Plugin rose = new Plugin() {
            public String getName() { return "RoseStacker"; }
            public boolean isEnabled() { return true; }
            public File getDataFolder() { return new File(dir, "plugins/RoseStacker"); }
            public java.util.logging.Logger getLogger() { return null; }
            public org.bukkit.plugin.PluginDescriptionFile getDescription() { return null; }
        };
        h.server.getPluginManager().addPlugin(rose);
        h.type(h.server.getConsoleSender(), "mobpocalypse reload");
        h.join("Alex");
        h.type(h.server.getConsoleSender(), "mobpocalypse start horde");
        h.seconds(1);
        List<Entity> mobs = eventMobs();
        assertFalse(mobs.isEmpty());
        for (Entity e : mobs)
            assertTrue(e.getPersistentDataContainer().has(new NamespacedKey(rose, "unstackable"), PersistentDataType.INTEGER));
    }
}
