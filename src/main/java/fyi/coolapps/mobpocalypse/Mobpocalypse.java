/*
 * The plugin's start class, which the server loads through plugin.yml. onEnable builds the parts
 * in the order they need each other: config and data, then through load(), which reload repeats,
 * settings, messages, zones, optional hooks and events, then a resumed run and the plan. It
 * registers the listeners, the command and the placeholders, starts the usage reports and one task
 * that beats once a second.
 * onDisable pauses a running event into the data and saves it. The other classes reach every part
 * through the accessors here.
 */
package fyi.coolapps.mobpocalypse;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Mobpocalypse: scheduled mob events, their prizes and safe zones. */
public final class Mobpocalypse extends JavaPlugin {

    private final Engine engine = new Engine(this);
    private final Messages messages = new Messages(this);
    private Settings settings;
    private Data data;
    private Hooks hooks;
    private Ranks ranks;
    private Zones zones;
    private Rewards rewards;
    private Telemetry telemetry;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        data = new Data(new File(getDataFolder(), "data.yml"), getLogger());
        data.load();
        zones = new Zones(this);
        hooks = new Hooks(getLogger());
        ranks = new Ranks(getLogger());
        rewards = new Rewards(this);
        load();
        engine.resume();
        // With keep, a plan saved in data.yml that still holds is not drawn again.
        engine.plan(true);

        telemetry = new Telemetry(this, getDataFolder());
        Bukkit.getPluginManager().registerEvents(new Fight(this), this);
        Bukkit.getPluginManager().registerEvents(zones, this);
        Bukkit.getPluginManager().registerEvents(telemetry, this);
        getCommand("mobpocalypse").setExecutor(new Commands(this));
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi != null && papi.isEnabled()) new PapiExpansion(this).register();
        telemetry.setEnabled(settings.telemetry);
        if (settings.banner) getLogger().info(Banner.art(getDescription().getVersion(), licenseTier()));

        // Once a second: EventRun counts its seconds and its spawn budget per call of tick().
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            engine.tick();
            if (settings.edge.equals("always") || settings.edge.equals("event") && engine.run() != null) {
                zones.drawEdges();
            }
            data.saveIfDirty();
        }, 20L, 20L);
    }

    @Override
    public void onDisable() {
        engine.shutdown();
        telemetry.stop();
        data.save();
    }

    /** /mobpocalypse reload. The data is not read again: Data.load appends. */
    void reload() {
        reloadConfig();
        load();
        engine.plan(true);
        telemetry.setEnabled(settings.telemetry);
    }

    /** Reads the settings and what follows from them: messages, zones, hooks, ranks and events. */
    private void load() {
        settings = Settings.load(getConfig(), getLogger());
        messages.load(settings.language);
        zones.load();
        hooks.find();
        ranks.hook();
        engine.loadEvents();
    }

    Engine engine() { return engine; }
    Data data() { return data; }
    Settings settings() { return settings; }
    Messages messages() { return messages; }
    Hooks hooks() { return hooks; }
    Zones zones() { return zones; }
    Rewards rewards() { return rewards; }
    Telemetry telemetry() { return telemetry; }

    /** The Pro tier needs a licence, and this build holds none: it stays off. */
    boolean pro() { return false; }

    String licenseTier() { return "free"; }

    String language() { return settings.language; }

    /** To every online player and the console; a message configured empty is switched off. */
    void broadcast(String line) {
        if (line.isEmpty()) return;
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(line);
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /** Removes event mobs that no running event tracks. */
    void sweep() { engine.sweepMarked(runKey()); }

    /** The key EventRun marks its mobs with. */
    NamespacedKey runKey() { return new NamespacedKey(this, "run"); }

    /** The stones a player may place: by rank, else the server's limit. */
    int maxStones(Player p) {
        Integer byRank = ranks.pick(p, settings.ranks);
        return byRank != null ? byRank : settings.maxStones;
    }

    /** A player that another plugin made up (Citizens and the like mark them NPC). */
    static boolean npc(Player p) { return p.hasMetadata("NPC"); }

    /** A player that a vanish plugin hides. */
    static boolean vanished(Player p) {
        for (MetadataValue v : p.getMetadata("vanished")) if (v.asBoolean()) return true;
        return false;
    }
}
