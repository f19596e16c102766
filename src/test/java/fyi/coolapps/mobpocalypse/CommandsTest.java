/*
 * Tests of /mobpocalypse, each typed as the server dispatches it: one test a subcommand,
 * then the error paths (unknown event, the free tier's refusals, wrong sender, bad input).
 */
package fyi.coolapps.mobpocalypse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class CommandsTest {

    @TempDir
    File dir;
    Host h;
    CommandSender console;

    /** Starts the server with the plugin; the telemetry test first points the reports elsewhere. */
    private void up() {
        h = new Host(dir);
        console = h.server.getConsoleSender();
    }

    @AfterEach
    void down() {
        if (h != null) h.server.stop();
    }

    /** Asserts that who (a player's name or console) was sent a chat line holding this text. */
    private void told(String who, String text) {
        String start = "[" + who + "] chat: ";
        for (String line : h.lines) if (line.startsWith(start) && line.contains(text)) return;
        throw new AssertionError(who + " was not told \"" + text + "\"; shown:\n" + String.join("\n", h.lines));
    }

    private Player admin(String name) {
        Player p = h.join(name);
        p.setOp(true);
        return p;
    }

    // tp refuses while nothing is open and says so for an event among the players; back has nowhere.
    @Test
    void tpAndBackSayWhyNot() {
        up();
        Player alex = h.join("Alex");
        h.plugin.data().next.at = 0;
        h.type(alex, "mobpocalypse tp");
        told("Alex", "There's no event open to teleport to right now.");
        h.due("zombie-horde");
        h.type(alex, "/mobpocalypse TP");
        told("Alex", "This event happens wherever you are");
        h.type(alex, "mobpocalypse back");
        told("Alex", "There's no saved spot to take you back to.");
        assertEquals(0.5, alex.getLocation().getX());
    }

    // rules opens the book of the planned event and leaves a copy in the inventory;
    // after a reload the running event's book still says it is happening.
    @Test
    void rulesOpensThePlannedEventsBook() {
        up();
        Player alex = h.join("Alex");
        h.due("zombie-horde");
        h.type(alex, "mobpocalypse rules");
        assertTrue(h.lines.stream().anyMatch(l -> l.startsWith("[Alex] book: Zombie Horde | Zombie Horde")
                && l.contains("Where: everywhere.")), () -> String.join("\n", h.lines));
        assertTrue(Arrays.stream(alex.getInventory().getContents()).anyMatch(it -> it != null
                && it.getType() == Material.WRITTEN_BOOK
                && "Zombie Horde".equals(((BookMeta) it.getItemMeta()).getTitle())));
        h.type(console, "mobpocalypse start horde");
        h.type(console, "mobpocalypse reload");
        h.lines.clear();
        h.type(alex, "mobpocalypse rules horde");
        assertTrue(h.shown("Happening now!"), () -> String.join("\n", h.lines));
    }

    // claim hands over what was owed and forgets it; a second claim finds nothing.
    @Test
    void claimHandsOverWhatWasOwed() {
        up();
        Player alex = h.join("Alex");
        h.plugin.data().owe(alex.getUniqueId(), List.of(new ItemStack(Material.DIAMOND, 5)));
        h.type(alex, "mobpocalypse claim");
        told("Alex", "You have everything that was waiting for you.");
        assertEquals(5, Arrays.stream(alex.getInventory().getContents())
                .filter(it -> it != null && it.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum());
        assertFalse(h.plugin.data().pending.containsKey(alex.getUniqueId()));
        h.type(alex, "mobpocalypse claim");
        told("Alex", "Nothing is waiting for you.");
    }

    // start runs the event now; stop ends it as stopped and drops the run; a second stop finds none.
    // Another event announced for later stays as it was planned; an announced event played by hand
    // is drawn again, as no-repeat keeps it out.
    @Test
    void startThenStopEndsTheEventAsStopped() {
        up();
        Data.Next next = h.plugin.data().next;
        next.event = "robin-hood";
        long at = next.at;
        h.type(console, "mobpocalypse start horde");
        told("console", "Zombie Horde has started.");
        assertNotNull(h.plugin.engine().run());
        h.type(console, "mobpocalypse stop");
        told("console", "Zombie Horde was stopped early, with 0/300 mobs down.");
        told("console", "The event was stopped.");
        assertNull(h.plugin.engine().run());
        assertNull(h.plugin.data().run);
        assertEquals("robin-hood", next.event);
        assertEquals(at, next.at);
        h.type(console, "mobpocalypse start robin");
        h.type(console, "mobpocalypse stop");
        assertNotEquals("robin-hood", next.event);
        assertEquals(at, next.at);
        h.type(console, "mobpocalypse stop");
        told("console", "No event is running.");
    }

    // reload reads config.yml again from the data folder.
    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        up();
        File config = h.file("config.yml");
        String text = Files.readString(config.toPath());
        assertTrue(text.contains("places: 3"));
        Files.writeString(config.toPath(), text.replace("places: 3", "places: 5"));
        assertEquals(3, h.plugin.settings().places);
        h.type(console, "mobpocalypse reload");
        told("console", "Configuration, messages and events reloaded.");
        assertEquals(5, h.plugin.settings().places);
    }

    // arena set keys the arena lowercased, raises the radius to 8 and saves it; remove forgets it.
    @Test
    void arenaSetThenRemove() {
        up();
        Player op = admin("Alex");
        h.type(op, "mobpocalypse arena set Pit 3");
        told("Alex", "Arena pit set here, radius 8.");
        Data.Arena pit = h.plugin.data().arenas.get("pit");
        assertEquals(8, pit.radius);
        assertEquals("world", pit.world);
        h.seconds(1);
        assertEquals(8, YamlConfiguration.loadConfiguration(h.file("data.yml")).getInt("arenas.pit.radius"));
        h.type(console, "mobpocalypse arena remove PIT");
        told("console", "Arena pit removed.");
        assertTrue(h.plugin.data().arenas.isEmpty());
        h.seconds(1);
        assertFalse(YamlConfiguration.loadConfiguration(h.file("data.yml")).contains("arenas.pit"));
    }

    // zone add, list and remove; a name already taken, in any case, is refused.
    @Test
    void zoneAddListRemove() {
        up();
        Player op = admin("Alex");
        h.type(op, "mobpocalypse zone add Spawn 10");
        told("Alex", "Safe zone Spawn added here, radius 10.");
        h.type(op, "mobpocalypse zone add spawn 5");
        told("Alex", "There is already a safe zone called spawn.");
        assertEquals(1, h.plugin.zones().all().size());
        h.type(console, "mobpocalypse zone list");
        told("console", "Safe zones (1):");
        told("console", "Spawn - world 0 65 0, radius 10");
        h.type(console, "mobpocalypse zone remove spawn");
        told("console", "Safe zone spawn removed.");
        assertTrue(h.plugin.zones().all().isEmpty());
        h.type(console, "mobpocalypse zone list");
        told("console", "There are no safe zones.");
    }

    // telemetry shows the report that reached the receiver: delivered, status 204 and its JSON.
    @Test
    void telemetryShowsTheDeliveredReport() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer receiver = standin.TelemetryReceiver.start(0, got::add);
        String had = System.getProperty("mobpocalypse.telemetryUrl");
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/api/telemetry";
        try {
            System.setProperty("mobpocalypse.telemetryUrl", url);
            up();
            h.seconds(61);
            long end = System.currentTimeMillis() + 5000;
            while ((got.isEmpty() || h.plugin.telemetry().last() == null) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(1, got.size(), "reports received");
            h.type(console, "mobpocalypse telemetry");
            told("console", "Sent to " + url);
            told("console", "delivered, status 204. It sent:");
            String json = got.get(0).substring("[receiver] /api/telemetry ".length());
            assertTrue(json.startsWith("{\"schema\":1,\"id\":\"" + h.plugin.telemetry().id() + "\""), json);
            told("console", json);
        } finally {
            receiver.stop(0);
            if (had == null) System.clearProperty("mobpocalypse.telemetryUrl");
            else System.setProperty("mobpocalypse.telemetryUrl", had);
        }
    }

    // start and rules refuse an unknown event; the free tier refuses another place and clans.
    @Test
    void startAndRulesRefuseWhatCannotRun() {
        up();
        Player alex = h.join("Alex");
        h.type(console, "mobpocalypse start nosuch");
        told("console", "There is no event called nosuch.");
        h.type(alex, "mobpocalypse rules nosuch");
        told("Alex", "There is no event called nosuch.");
        h.type(console, "mobpocalypse start horde world:world");
        told("console", "That place isn't available");
        h.type(console, "mobpocalypse start horde clans");
        told("console", "Clan events are not available on this server.");
        assertNull(h.plugin.engine().run());
    }

    // Player-only subcommands refuse the console, admin ones a player without the permission,
    // and a radius that is not a number is told so.
    @Test
    void wrongSenderOrInputIsTold() {
        up();
        Player alex = h.join("Alex");
        h.type(console, "mobpocalypse claim");
        told("console", "Only a player in the game can do that.");
        h.type(alex, "mobpocalypse start horde");
        told("Alex", "You don't have permission to do that.");
        assertNull(h.plugin.engine().run());
        alex.setOp(true);
        h.type(alex, "mobpocalypse arena set pit abc");
        told("Alex", "abc is not a whole number above zero.");
        assertTrue(h.plugin.data().arenas.isEmpty());
    }
}
