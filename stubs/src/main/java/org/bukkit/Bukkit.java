/* Stand-in for the Minecraft server's API: the static front of the one running Server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Every call goes to the server set last ({@code new Server(folder)} sets itself). */
public final class Bukkit {
    /**
     * setServer replaces any earlier server here, whereas Bukkit's own setServer refuses to set a
     * second one.
     */
    private static volatile Server server;

    private Bukkit() {
    }

    /** Host side: the server the static calls reach (a new one replaces the old). */
    public static void setServer(Server s) { server = s; }

    public static Server getServer() { return server; }

    private static Server s() {
        Server s = server;
        // Unlike Bukkit, whose static calls hit a NullPointerException with no server set, this
        // stub throws IllegalStateException.
        if (s == null) throw new IllegalStateException("no server is running");
        return s;
    }

    public static PluginManager getPluginManager() { return s().getPluginManager(); }

    public static BukkitScheduler getScheduler() { return s().getScheduler(); }

    public static ServicesManager getServicesManager() { return s().getServicesManager(); }

    public static World getWorld(String name) { return s().getWorld(name); }

    public static List<World> getWorlds() { return s().getWorlds(); }

    public static Collection<? extends Player> getOnlinePlayers() { return s().getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return s().getPlayer(id); }

    public static Player getPlayer(String name) { return s().getPlayer(name); }

    public static Player getPlayerExact(String name) { return s().getPlayerExact(name); }

    public static Entity getEntity(UUID id) { return s().getEntity(id); }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return s().createBossBar(title, color, style);
    }

    public static ConsoleCommandSender getConsoleSender() { return s().getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return s().dispatchCommand(sender, commandLine);
    }

    public static String getBukkitVersion() { return s().getBukkitVersion(); }

    public static String getName() { return s().getName(); }
}
