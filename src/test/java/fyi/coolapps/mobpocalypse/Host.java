/*
 * Test helper: the stand-in server in a temporary folder, with the plugin loaded from its
 * plugin.yml and enabled as the server does it. Everything the server shows is kept in lines.
 * Usage reports go to a loopback port where nothing listens, unless a test points them elsewhere.
 */
package fyi.coolapps.mobpocalypse;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class Host {

    final File folder;
    final List<String> lines = new CopyOnWriteArrayList<>();
    Server server;
    World world;
    Mobpocalypse plugin;

    Host(File folder) {
        this.folder = folder;
        if (System.getProperty("mobpocalypse.telemetryUrl") == null)
            System.setProperty("mobpocalypse.telemetryUrl", "http://127.0.0.1:1/api/telemetry");
        start();
    }

    /** Starts the server on the folder; after stop() it is a restart. */
    void start() {
        server = new Server(folder);
        server.setOutput(lines::add);
        world = server.createWorld("world");
        plugin = (Mobpocalypse) server.load(Host.class.getClassLoader());
    }

    void restart() {
        server.stop();
        start();
    }

    /** The plugin's data folder, plugins/Mobpocalypse/. */
    File file(String name) {
        return new File(folder, "plugins/Mobpocalypse/" + name);
    }

    Player join(String name) {
        return server.join(name);
    }

    /** Runs the server for this many seconds, 20 ticks each. */
    void seconds(int n) {
        server.tick(20 * n);
    }

    /** Types a command line as this sender would, leading slash included or not. */
    void type(org.bukkit.command.CommandSender who, String line) {
        server.dispatchCommand(who, line);
    }

    /** Whether a shown line contains this text. */
    boolean shown(String text) {
        for (String line : lines) if (line.contains(text)) return true;
        return false;
    }

    /** Makes this event of the plan fall due now, among the players. */
    void due(String event) {
        Data.Next next = plugin.data().next;
        next.at = System.currentTimeMillis();
        next.event = event;
        next.place = "players";
        next.rule = "weekly";
    }
}
