/*
 * Tests of starting and stopping the plugin, its preset events, the world rule and the rules the
 * plan follows (free tier, no-repeat, late start).
 */
package fyi.coolapps.mobpocalypse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test // Start and stop: files and banner on enable, listeners live, data.yml kept across a restart.
    void startAndStop(@TempDir File dir) throws IOException {
        Host h = new Host(dir);
        for (String f : new String[] {"config.yml", "messages_en.yml", "messages_es.yml"})
            assertTrue(h.file(f).isFile(), f);
        assertTrue(h.shown("[console] [Mobpocalypse] Mobpocalypse 0.1.0 | free"));
        assertTrue(h.shown("[console] [Mobpocalypse] mobpocalypse.example"));

        Data d = h.plugin.data();
        d.ran("monster-mash");
        // No-repeat leaves robin-hood and zombie-horde, and at this weight a fresh draw all but always
        // gives zombie-horde: keeping robin-hood shows the plan was kept.
        edit(h, "events/zombie-horde.yml", "\nweight: 10\n", "\nweight: 1000000\n");
        d.next.event = "robin-hood";
        long at = d.next.at;
        d.owe(Server.offlineUuid("Alex"), List.of(new ItemStack(Material.DIAMOND)));
        h.restart();

        d = h.plugin.data();
        assertEquals(List.of("monster-mash"), d.history);
        assertEquals("robin-hood", d.next.event);
        assertEquals(at, d.next.at);
        h.join("Alex");
        assertTrue(h.lines.stream().anyMatch(l -> l.startsWith("[Alex] chat:") && l.contains("prizes waiting")));
    }

    @Test // WorldRule: except (default, any other word) takes all but the list, only just the list; no case.
    void worldRule() {
        WorldRule except = new WorldRule(WorldRule.mode(null), List.of(" Nether "));
        assertFalse(except.applies("NETHER"));
        assertTrue(except.applies("world"));
        assertFalse(new WorldRule(WorldRule.mode("whatever"), List.of("nether")).applies("Nether"));
        WorldRule only = new WorldRule(WorldRule.mode(" ONLY "), List.of("Nether"));
        assertTrue(only.applies("nether"));
        assertFalse(only.applies("world"));
    }

    @Test // Presets: copied in config.yml's language, all load, free plan draws free non-boss ones; language follow.
    void presets(@TempDir File dir) throws IOException {
        Host h = new Host(dir);
        Engine e = h.plugin.engine();
        assertEquals(new TreeSet<>(Arrays.asList(Engine.PRESETS)), ids(h.file("events").list()));
        for (String id : Engine.PRESETS) {
            assertArrayEquals(preset("en", id), Files.readAllBytes(h.file("events/" + id + ".yml").toPath()), id);
            assertNull(e.events().get(id).problem, id);
        }
        Set<String> drawn = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            e.plan();
            drawn.add(h.plugin.data().next.event);
        }
        assertTrue(EventDef.FREE.containsAll(drawn), drawn::toString);
        assertEquals(new TreeSet<>(EventDef.FREE), usable(e));

        // Switch to Spanish with robin-hood edited (made a boss event, which the free tier refuses).
        File robin = h.file("events/robin-hood.yml");
        Files.writeString(robin.toPath(), "\ntype: boss\nboss: {type: WARDEN, level: 1, points: 50}\n",
                java.nio.file.StandardOpenOption.APPEND);
        byte[] edited = Files.readAllBytes(robin.toPath());
        edit(h, "config.yml", "language: en", "language: es");
        h.restart();
        e = h.plugin.engine();
        for (String id : Engine.PRESETS) {
            if (!id.equals("robin-hood"))
                assertArrayEquals(preset("es", id), Files.readAllBytes(h.file("events/" + id + ".yml").toPath()), id);
            assertNull(e.events().get(id).problem, id);
        }
        assertArrayEquals(edited, Files.readAllBytes(robin.toPath()));
        assertTrue(h.shown("9 events of events/ that nobody had edited were written again"));
        assertTrue(e.events().get("robin-hood").boss);
        assertEquals(Set.of("monster-mash", "zombie-horde"), usable(e));
    }

    @Test // Schedule: free tier plans from the first rule only; a due event waits for min-players, else is skipped.
    void schedule(@TempDir File dir) throws IOException {
        Host h = new Host(dir);
        // The second rule always comes first (daily at 12:00), the first in 100 days.
        edit(h, "config.yml", "    weekly: {days: [SATURDAY], time: \"20:00\", event: random}",
                "    first: {date: \"" + LocalDate.now().plusDays(100) + "\", time: \"12:00\"}\n"
                + "    daily: {days: [MON, TUE, WED, THU, FRI, SAT, SUN], time: \"12:00\"}");
        h.type(h.server.getConsoleSender(), "mobpocalypse reload");
        Data.Next next = h.plugin.data().next;
        assertEquals("first", next.rule);
        assertTrue(next.at > System.currentTimeMillis() + 90 * 86_400_000L);

        h.due("zombie-horde");
        h.join("Alex");
        h.seconds(1);
        assertTrue(h.shown("Zombie Horde is due: it starts when 2 players are online, within 15 minutes."));
        assertNull(h.plugin.engine().run());

        // The window is over: skipped, and a new plan from the first rule.
        next.at = System.currentTimeMillis() - 15 * 60_000L - 5_000L;
        h.seconds(1);
        assertTrue(h.shown("Zombie Horde was skipped: at its time and for 15 minutes after"));
        assertNull(h.plugin.engine().run());
        assertEquals("first", next.rule);
        assertTrue(next.at > System.currentTimeMillis());

        // Within the window, a second player lets it start.
        h.due("zombie-horde");
        h.seconds(1);
        assertNull(h.plugin.engine().run());
        h.join("Bea");
        h.seconds(1);
        assertNotNull(h.plugin.engine().run());
        assertEquals("zombie-horde", h.plugin.engine().run().def.id);
    }

    @Test // rotation.no-repeat: the last n events are kept out; if that blocks all, the window shrinks.
    void noRepeat(@TempDir File dir) {
        Map<String, Integer> w = new LinkedHashMap<>();
        for (String id : new String[] {"a", "b", "c", "d"}) w.put(id, 1);
        Map<String, Integer> two = new LinkedHashMap<>(Map.of("a", 1, "b", 1));
        Random r = new Random(7);
        for (int i = 0; i < 40; i++) {
            assertEquals("d", Pure.pick(w, List.of("a", "b", "c"), 3, r));
            String p = Pure.pick(w, List.of("a", "b", "c"), 2, r);
            assertTrue(p.equals("a") || p.equals("d"), p);
            assertEquals("a", Pure.pick(two, List.of("a", "b"), 3, r));
        }
        // The plugin's plan passes its history and rotation.no-repeat.
        Host h = new Host(dir);
        h.plugin.data().history.addAll(List.of("robin-hood", "monster-mash"));
        for (int i = 0; i < 10; i++) {
            h.plugin.engine().plan();
            assertEquals("zombie-horde", h.plugin.data().next.event);
        }
    }

    @Test // Announcing: a countdown step is broadcast once, reminders go out, a joining player is reminded.
    void announcements(@TempDir File dir) {
        Host h = new Host(dir);
        h.join("Alex");
        h.due("zombie-horde");
        h.plugin.data().next.at = System.currentTimeMillis() + 290_000L;
        h.seconds(3);
        assertEquals(1, h.lines.stream().filter(l -> l.equals("[Alex] chat: [Mobpocalypse] Zombie Horde starts in 5 minutes!")).count());
        assertTrue(h.shown("[Alex] chat: [Mobpocalypse] Next event: Zombie Horde »"));
        h.join("Sam");
        assertFalse(h.shown("[Sam] chat: [Mobpocalypse] Next event"));
        h.seconds(4);
        assertTrue(h.shown("[Sam] chat: [Mobpocalypse] Next event: Zombie Horde »"));
    }

    private static Set<String> ids(String[] files) {
        Set<String> out = new TreeSet<>();
        for (String f : files) out.add(f.replaceAll("\\.yml$", ""));
        return out;
    }

    private static Set<String> usable(Engine e) {
        Set<String> out = new TreeSet<>();
        for (EventDef def : e.usable()) out.add(def.id);
        return out;
    }

    private static byte[] preset(String lang, String id) throws IOException {
        try (InputStream in = StartTest.class.getClassLoader().getResourceAsStream("events/" + lang + "/" + id + ".yml")) {
            return in.readAllBytes();
        }
    }

    /** Replaces text in a file of the data folder. */
    private static void edit(Host h, String name, String from, String to) throws IOException {
        File f = h.file(name);
        String text = Files.readString(f.toPath());
        assertTrue(text.contains(from), from);
        Files.writeString(f.toPath(), text.replace(from, to));
    }
}
