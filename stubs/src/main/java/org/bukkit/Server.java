/* Stand-in for the Minecraft server's API: the server itself, which the host (example console, tests) drives. */
package org.bukkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server. Everything shown goes through one output sink (default: standard out),
 * one line each, tagged with who sees it: {@code [Alex] chat: text}, {@code [Alex] title: T | S},
 * {@code [Alex] actionbar: text}, {@code [Alex] bossbar: title (0.85)},
 * {@code [Alex] bossbar removed: title}, {@code [Alex] book: title | page1 | page2},
 * {@code [console] chat: text} (messages to the console sender), {@code [console] text} (log lines),
 * {@code [console] command: line} (commands no plugin handles), {@code [world] drop: DIAMOND x1 at
 * x, y, z}. Colour codes are stripped.
 *
 * <p>Players are remembered in {@code players.properties} of the working folder (UUID, place,
 * game mode, op), so a restarted server on the same folder knows them; their inventories are not
 * kept across restarts.
 */
public class Server {
    private final File folder;
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final ServicesManager servicesManager;
    private final ConsoleCommandSender console;
    private volatile Consumer<String> output = System.out::println;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    /** Every player that joined this server object, by lower-cased name (the same object comes back). */
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final Properties saved = new Properties();
    private final Set<BossBar> bars = Collections.newSetFromMap(new WeakHashMap<>());
    private volatile double tps = 20.0;
    private int maxPlayers = 20;
    private int port = 25565;

    /** A server working in this folder (made if missing); plugins live in its {@code plugins/}. */
    public Server(File workingFolder) {
        this.folder = workingFolder;
        this.pluginsFolder = new File(workingFolder, "plugins");
        if (!pluginsFolder.isDirectory() && !pluginsFolder.mkdirs()) {
            throw new IllegalStateException("cannot make " + pluginsFolder);
        }
        readPlayers();
        this.pluginManager = new PluginManager();
        this.scheduler = new BukkitScheduler();
        this.servicesManager = new ServicesManager();
        // The console sender prints "[console] chat: text" itself; plugin loggers print
        // "[console] [Name] text": both through this server's sink.
        this.console = new ConsoleCommandSender(this::print);
        PluginManager.setOutput(this::print);
        // The PlaceholderAPI stand-in comes with this server: it is listed as an enabled plugin.
        pluginManager.addPlugin(new Plugin() {
            public String getName() { return "PlaceholderAPI"; }
            public boolean isEnabled() { return true; }
            public File getDataFolder() { return new File(pluginsFolder, "PlaceholderAPI"); }
            public java.util.logging.Logger getLogger() { return PluginManager.serverLogger(); }
            public org.bukkit.plugin.PluginDescriptionFile getDescription() { return null; }
        });
        Bukkit.setServer(this);
    }

    // ---------------------------------------------------------------- output

    /** Where every shown line goes (tests capture it). */
    public void setOutput(Consumer<String> sink) {
        this.output = sink == null ? line -> { } : sink;
    }

    /** Prints one raw line. */
    public synchronized void print(String line) {
        output.accept(line);
    }

    /** Prints {@code [who] kind: text}, colours stripped, one line per line of text. */
    public void print(String who, String kind, String text) {
        String plain = ChatColor.stripColor(text == null ? "" : text);
        for (String line : plain.split("\n", -1)) {
            print(("[" + who + "] " + kind + ": " + line).stripTrailing());
        }
    }

    /** A console log line: {@code [console] text}, through the server's logger. */
    public void log(String text) {
        PluginManager.serverLogger().info(text == null ? "" : text);
    }

    // ---------------------------------------------------------------- parts

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public String getName() { return "Stand-in"; }

    public String getVersion() { return "stand-in (MC: 1.21.4)"; }

    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

    public int getPort() { return port; }

    public int getMaxPlayers() { return maxPlayers; }

    /** Ticks per second over the last 1, 5 and 15 minutes: the host sets it (20 by default). */
    public double[] getTPS() { return new double[] { tps, tps, tps }; }

    public void setTPS(double tps) { this.tps = tps; }

    // ---------------------------------------------------------------- plugins

    /** Loads a plugin jar (or classes folder) into {@code plugins/<name>/} and enables it. */
    public Plugin load(File jarOrClasses) {
        Plugin p = pluginManager.loadPlugin(jarOrClasses, pluginsFolder);
        pluginManager.enablePlugin(p);
        return p;
    }

    /** Loads the plugin whose plugin.yml this loader serves, and enables it. */
    public Plugin load(ClassLoader loader) {
        Plugin p = pluginManager.loadPlugin(loader, pluginsFolder);
        pluginManager.enablePlugin(p);
        return p;
    }

    /** Shuts down: disables every plugin (last loaded first), then the players leave. */
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        Collections.reverse(plugins);
        for (Plugin p : plugins) if (p.isEnabled()) pluginManager.disablePlugin(p);
        // Each quit writes players.properties.
        for (Player p : new ArrayList<>(online.values())) quit(p);
    }

    // ---------------------------------------------------------------- time

    /** One server tick: the scheduler's due tasks, then burning entities take afterburn and count down. */
    public void tick() {
        scheduler.tick();
        for (World w : new ArrayList<>(worlds.values())) {
            for (Entity e : w.getEntities()) {
                // A burning living entity takes one afterburn damage a second.
                if (e instanceof LivingEntity l && !l.isDead() && l.getFireTicks() > 0 && l.getFireTicks() % 20 == 0) {
                    damage(new EntityDamageEvent(l, EntityDamageEvent.DamageCause.FIRE_TICK, 1));
                }
            }
            w.tick();
        }
    }

    /** Several ticks (20 make a second). */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    // ---------------------------------------------------------------- worlds

    /** The world of this name, made (flat, with a lake near spawn) if it does not exist yet. */
    public World createWorld(String name) {
        World w = worlds.get(name);
        if (w == null) {
            w = new World(this, name);
            worlds.put(name, w);
        }
        return w;
    }

    /** A loaded world by name (exact, else ignoring case), or null. */
    public World getWorld(String name) {
        if (name == null) return null;
        World w = worlds.get(name);
        if (w != null) return w;
        for (World o : worlds.values()) if (o.getName().equalsIgnoreCase(name)) return o;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** The entity with this UUID in any world, or null (dead mobs and removed entities are gone). */
    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    // ---------------------------------------------------------------- players

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID id) { return online.get(id); }

    /** The online player of exactly this name (ignoring case), or null. */
    public Player getPlayerExact(String name) {
        if (name == null) return null;
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The online player of this name, else the only one whose name starts with it, or null. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        Player found = null;
        String start = name.toLowerCase(Locale.ROOT);
        for (Player p : online.values()) {
            if (!p.getName().toLowerCase(Locale.ROOT).startsWith(start)) continue;
            if (found != null) return null;
            found = p;
        }
        return found;
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player joins: a known name comes back with the same UUID (and, on this server object, the
     * same Player with its inventory), where it left; a new one appears at the centre of the first
     * world's spawn block, (0.5, 65, 0.5) (a world "world" is made if there is none). Fires
     * PlayerJoinEvent.
     */
    public Player join(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("not a player name: " + name);
        }
        String key = name.toLowerCase(Locale.ROOT);
        Player p = known.get(key);
        if (p != null && p.isOnline()) throw new IllegalStateException(p.getName() + " is already online");
        if (p == null) {
            String[] s = savedPlayer(key);
            UUID id = s != null ? UUID.fromString(s[0]) : offlineUuid(name);
            Location at = null;
            if (s != null) {
                World w = getWorld(s[2]);
                if (w != null) {
                    at = new Location(w, Double.parseDouble(s[3]), Double.parseDouble(s[4]),
                            Double.parseDouble(s[5]), Float.parseFloat(s[6]), Float.parseFloat(s[7]));
                }
            }
            p = new Player(this, s != null ? s[1] : name, id, at != null ? at : spawnPoint(null));
            if (s != null) {
                p.setPlayedBefore(true);
                p.setGameMode(GameMode.valueOf(s[8]));
                p.setOp(Boolean.parseBoolean(s[9]));
            }
            known.put(key, p);
        } else {
            p.setPlayedBefore(true);
            if (p.getWorld() == null || worlds.get(p.getWorld().getName()) != p.getWorld()) p.teleport(spawnPoint(null));
        }
        p.setOnline(true);
        online.put(p.getUniqueId(), p);
        p.getWorld().addEntity(p);
        remember(p);
        log(p.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** The player leaves: offline, out of its world and off every boss bar. */
    public void quit(Player p) {
        if (p == null || !p.isOnline()) return;
        p.setOnline(false);
        online.remove(p.getUniqueId());
        if (p.getWorld() != null) p.getWorld().removeEntity(p);
        for (BossBar bar : new ArrayList<>(bars)) bar.removePlayer(p);
        remember(p);
        log(p.getName() + " left the game");
    }

    /** The centre of this world's spawn block; with no world, the first one's, where new players appear. */
    private Location spawnPoint(World w) {
        if (w == null) w = worlds.isEmpty() ? createWorld("world") : worlds.values().iterator().next();
        return w.getSpawnLocation().add(0.5, 0, 0.5);
    }

    private File playersFile() { return new File(folder, "players.properties"); }

    private void readPlayers() {
        File f = playersFile();
        if (!f.isFile()) return;
        try (InputStream in = new FileInputStream(f)) {
            saved.load(in);
        } catch (IOException e) {
            log("players.properties could not be read: " + e.getMessage());
        }
    }

    /** uuid;name;world;x;y;z;yaw;pitch;GAMEMODE;op, or null. */
    private String[] savedPlayer(String key) {
        String v = saved.getProperty(key);
        if (v == null) return null;
        String[] s = v.split(";", -1);
        if (s.length != 10) return null;
        try {
            UUID.fromString(s[0]);
            GameMode.valueOf(s[8]);
            Double.parseDouble(s[3]);
            Double.parseDouble(s[4]);
            Double.parseDouble(s[5]);
            Float.parseFloat(s[6]);
            Float.parseFloat(s[7]);
            return s;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void remember(Player p) {
        Location at = p.getLocation();
        saved.setProperty(p.getName().toLowerCase(Locale.ROOT), String.join(";", p.getUniqueId().toString(),
                p.getName(), at.getWorld() == null ? "" : at.getWorld().getName(), String.valueOf(at.getX()),
                String.valueOf(at.getY()), String.valueOf(at.getZ()), String.valueOf(at.getYaw()),
                String.valueOf(at.getPitch()), p.getGameMode().name(), String.valueOf(p.isOp())));
        writePlayers();
    }

    private void writePlayers() {
        try (OutputStream out = new FileOutputStream(playersFile())) {
            saved.store(out, "players known to the stand-in server");
        } catch (IOException e) {
            log("players.properties could not be written: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- damage, death, respawn

    /**
     * Host side: the damage path of a real server. Fires the event (an EntityDamageEvent or an
     * EntityDamageByEntityEvent naming the target); unless a handler cancels it, it becomes the
     * target's last damage cause and its final damage applies (a player damager, or a player's
     * projectile, becomes the killer of a lethal blow). When the target dies, an EntityDeathEvent
     * with these drops (PlayerDeathEvent with the inventory, for a player) is fired, and the
     * drops left in it fall where it died. Returns the death event, or null if it did not die.
     */
    public EntityDeathEvent damage(EntityDamageEvent event, List<ItemStack> drops) {
        if (!(event.getEntity() instanceof LivingEntity target)) {
            throw new IllegalArgumentException("only living entities take damage: " + event.getEntity());
        }
        if (target.isDead()) return null;
        pluginManager.callEvent(event);
        if (event.isCancelled()) return null;
        target.setLastDamageCause(event);
        Entity by = event instanceof org.bukkit.event.entity.EntityDamageByEntityEvent d ? d.getDamager() : null;
        if (by != null) target.damage(event.getFinalDamage(), by);
        else target.damage(event.getFinalDamage());
        return target.isDead() ? died(target, drops) : null;
    }

    /** Same, with no drops for a mob. */
    public EntityDeathEvent damage(EntityDamageEvent event) {
        return damage(event, null);
    }

    /** Host side: fires the death event of an entity that just died, then drops what is left. */
    private EntityDeathEvent died(LivingEntity dead, List<ItemStack> drops) {
        Location at = dead.getLocation();
        EntityDeathEvent death;
        if (dead instanceof Player p) {
            List<ItemStack> items = new ArrayList<>();
            for (ItemStack it : p.getInventory().getContents()) if (it != null) items.add(it);
            PlayerDeathEvent pd = new PlayerDeathEvent(p, items, 0);
            pluginManager.callEvent(pd);
            if (!pd.getKeepInventory()) p.getInventory().clear();
            death = pd;
        } else {
            death = new EntityDeathEvent(dead, drops, 0);
            pluginManager.callEvent(death);
        }
        if (at.getWorld() != null) {
            for (ItemStack it : death.getDrops()) {
                if (it != null && it.getAmount() > 0) at.getWorld().dropItemNaturally(at, it);
            }
        }
        return death;
    }

    /**
     * Host side: a dead player respawns. Fires PlayerRespawnEvent with the centre of its world's
     * spawn block, and brings the player back to life where the handlers chose.
     */
    public Location respawn(Player p) {
        if (!p.isDead()) return p.getLocation();
        Location spawn = spawnPoint(worlds.containsValue(p.getWorld()) ? p.getWorld() : null);
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, spawn);
        pluginManager.callEvent(event);
        Location to = event.getRespawnLocation() != null ? event.getRespawnLocation() : spawn;
        p.respawn(to);
        return to;
    }

    // ---------------------------------------------------------------- boss bars and commands

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        synchronized (bars) {
            bars.add(bar);
        }
        return bar;
    }

    /**
     * Runs a command line: a leading '/' is dropped; a plugin's command (by name or alias, also as
     * {@code plugin:label}) runs its executor; anything else is printed as
     * {@code [console] command: line} (or {@code [Name] command: line} for a player) and gives false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == null || commandLine == null) throw new IllegalArgumentException("no sender or command");
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1).trim();
        if (line.isEmpty()) return false;
        String[] parts = line.split("\\s+");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = pluginManager.command(label);
        if (command != null) return command.execute(sender, label, args);
        print(sender instanceof Player ? sender.getName() : "console", "command", line);
        return false;
    }
}
