/*
 * Holds the plugin's persistent state in memory and maps it to and from one YAML file. The state
 * covers arenas, event history, the next scheduled event, players' return positions, items owed to
 * players and a run section carried through as read. load fills the fields from the file, the
 * mutators change them and call touch, and saveIfDirty rebuilds and writes the whole file only
 * after such a change. Return positions are kept as six strings, so load, keepReturn, save and
 * takeReturn all rely on one order: world, x, y, z, yaw, pitch.
 */
package fyi.coolapps.mobpocalypse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/** The state the plugin keeps in its own data file. */
final class Data {

    /** One spawn arena. */
    static final class Arena {

        /** A radius when none is given, and the least one an arena may have. */
        static final int DEFAULT_RADIUS = 48;
        static final int MIN_RADIUS = 8;

        String name;
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        /** The arena's radius, at least 8. */
        int radius;

        /**
         * Returns null when the named world is not loaded, so callers must check before using the
         * location.
         */
        Location spawn() {
            World loaded = Bukkit.getWorld(world);
            return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
        }
    }

    /** When the next event is due, and what was picked for it. */
    static final class Next {
        long at;
        String rule = "";
        String event = "";
        String place = "players";
        boolean clans;
    }

    private final File file;
    private final Logger log;
    /**
     * Set by touch and cleared by save; saveIfDirty uses it to skip writes when nothing changed.
     */
    private boolean dirty;

    Data(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /** Marks the data as changed, so {@link #saveIfDirty()} writes it. */
    void touch() {
        dirty = true;
    }

    /**
     * Keyed by the lower-cased arena name, in insertion order, which is also the order save writes
     * them.
     */
    final Map<String, Arena> arenas = new LinkedHashMap<>();
    final List<String> history = new ArrayList<>();
    final Next next = new Next();
    /** The stored {@code run} section, written back as it was read. */
    ConfigurationSection run;

    /** When the last reminder was sent. */
    long lastReminder;

    /** Where each player stood before being moved, for the return. */
    final Map<UUID, String[]> returns = new LinkedHashMap<>();

    /** Items owed to players, held until they can be given. */
    final Map<UUID, List<ItemStack>> pending = new LinkedHashMap<>();

    void load() {
        // A missing file leaves every field at its default.
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration conf = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection arenas = conf.getConfigurationSection("arenas");
        if (arenas != null) {
            for (String key : arenas.getKeys(false)) {
                ConfigurationSection one = arenas.getConfigurationSection(key);
                if (one == null) {
                    continue;
                }
                Arena arena = new Arena();
                // Lower-cased, so keys that differ only in case collapse into one entry, and the
                // later one is kept.
                arena.name = key.toLowerCase(Locale.ROOT);
                arena.world = one.getString("world", "world");
                arena.x = one.getDouble("x");
                arena.y = one.getDouble("y");
                arena.z = one.getDouble("z");
                arena.yaw = (float) one.getDouble("yaw");
                arena.pitch = (float) one.getDouble("pitch");
                // Defaults to 48 and is raised to 8 when smaller; for example, 3 becomes 8.
                arena.radius = Math.max(Arena.MIN_RADIUS, one.getInt("radius", Arena.DEFAULT_RADIUS));
                this.arenas.put(arena.name, arena);
            }
        }

        // Appended to whatever the list already holds.
        history.addAll(conf.getStringList("history"));
        next.at = conf.getLong("next.at");
        next.rule = conf.getString("next.rule", "");
        next.event = conf.getString("next.event", "");
        next.place = conf.getString("next.place", "players");
        next.clans = conf.getBoolean("next.clans");
        lastReminder = conf.getLong("last-reminder");

        ConfigurationSection rs = conf.getConfigurationSection("returns");
        if (rs != null) {
            for (String key : rs.getKeys(false)) {
                try {
                    // Each value is world;x;y;z;yaw;pitch, and anything that does not split into
                    // exactly six parts is dropped.
                    String[] parts = rs.getString(key, "").split(";");
                    if (parts.length == 6) {
                        // UUID.fromString throws on a malformed key, and the catch skips that
                        // entry.
                        returns.put(UUID.fromString(key), parts);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        ConfigurationSection pend = conf.getConfigurationSection("pending");
        if (pend != null) {
            for (String key : pend.getKeys(false)) {
                try {
                    List<ItemStack> items = new ArrayList<>();
                    List<?> stored = pend.getList(key);
                    if (stored != null) {
                        // Only ItemStack entries are kept, and a player whose list ends up empty
                        // gets no entry at all.
                        for (Object o : stored) {
                            if (o instanceof ItemStack) {
                                items.add((ItemStack) o);
                            }
                        }
                    }
                    if (!items.isEmpty()) {
                        pending.put(UUID.fromString(key), items);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Kept as the section object itself and written back whole by save; this class never
        // changes it.
        run = conf.getConfigurationSection("run");
    }

    /** Writes the file only when something has actually changed. */
    void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    void save() {
        // Cleared before writing, and a failed save is only logged without setting it again.
        dirty = false;
        // Built from scratch each time, so only what these fields hold is written back.
        YamlConfiguration conf = new YamlConfiguration();
        for (Arena a : arenas.values()) {
            String p = "arenas." + a.name + ".";
            conf.set(p + "world", a.world);
            conf.set(p + "x", a.x);
            conf.set(p + "y", a.y);
            conf.set(p + "z", a.z);
            // Stored as doubles, matching load, which reads them back with getDouble.
            conf.set(p + "yaw", (double) a.yaw);
            conf.set(p + "pitch", (double) a.pitch);
            conf.set(p + "radius", a.radius);
        }
        conf.set("history", history);
        conf.set("next.at", next.at);
        conf.set("next.rule", next.rule);
        conf.set("next.event", next.event);
        conf.set("next.place", next.place);
        conf.set("next.clans", next.clans);
        conf.set("last-reminder", lastReminder);
        for (Map.Entry<UUID, String[]> r : returns.entrySet()) {
            // Joined with ; into the same six-part form that load splits.
            conf.set("returns." + r.getKey(), String.join(";", r.getValue()));
        }
        for (Map.Entry<UUID, List<ItemStack>> p : pending.entrySet()) {
            conf.set("pending." + p.getKey(), p.getValue());
        }
        if (run != null) {
            conf.set("run", run);
        }
        try {
            conf.save(file);
        } catch (IOException e) {
            log.warning("data.yml could not be saved: " + e.getMessage());
        }
    }

    /** Adds items to what a player is owed. */
    void owe(UUID player, List<ItemStack> items) {
        // An empty list changes nothing and does not mark the data dirty.
        if (items.isEmpty()) {
            return;
        }
        List<ItemStack> list = pending.get(player);
        if (list == null) {
            // Creates the player's list on first use; later items are added to its end.
            pending.put(player, list = new ArrayList<>());
        }
        list.addAll(items);
        touch();
    }

    /** Remembers where a player stood, unless a place is already kept, so they can be taken back there. */
    void keepReturn(UUID player, Location where) {
        // The first place kept wins until takeReturn removes it, and a location with no world is
        // not kept.
        if (returns.containsKey(player) || where.getWorld() == null) {
            return;
        }
        returns.put(player, new String[] {where.getWorld().getName(), String.valueOf(where.getX()),
                String.valueOf(where.getY()), String.valueOf(where.getZ()),
                String.valueOf(where.getYaw()), String.valueOf(where.getPitch())});
        touch();
    }

    /** Takes a player's saved return, if one was kept and its world is still there. */
    Location takeReturn(UUID player) {
        // Removed and marked dirty before the checks, so an unloaded world or an unparsable number
        // still uses up the saved place and returns null.
        String[] parts = returns.remove(player);
        if (parts == null) {
            return null;
        }
        touch();
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Adds an event to the history, keeping only the last 50. */
    void ran(String event) {
        history.add(event);
        // Drops the oldest entries first; for example, a 51st entry removes the first one, leaving
        // 50.
        while (history.size() > 50) {
            history.remove(0);
        }
        touch();
    }
}
