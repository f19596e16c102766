/*
 * Keeps every protected circle in one in-memory list, loaded from zones.yml and rewritten there in
 * full whenever a zone is added or removed, and answers whether a location lies inside any of
 * them. Zones come either from an admin adding one by name or from placing a tagged stone item,
 * which the place handler checks against config, permission and a per-player limit before
 * recording it. Break, explosion and piston handlers find stones by their exact block, so only the
 * owner or an admin removes one and nothing else moves it. Particle rings mark zone edges, briefly
 * for one player after placing, or on each drawEdges call for players near an edge.
 */
package fyi.coolapps.mobpocalypse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Safe zones, and the stones that make them.
 *
 * A safe zone is a circle on the ground. There are two ways to get one: an
 * admin draws one by name, or a player places a stone item, which makes a zone
 * owned by that player.
 *
 * Both kinds are kept in one file, told apart by whether they carry a name or
 * an owner, and are otherwise treated the same. Only the owner, or an admin,
 * may break a stone.
 *
 * The zone is a circle in the X and Z plane only; height never counts.
 */
final class Zones implements Listener {

    /**
     * One protected circle. An admin's zone has a name and no owner; a stone's
     * zone has an owner and a tier.
     */
    static final class Zone {
        /**
         * World name, always compared ignoring case. x, y and z are the block coordinates of the
         * centre; for a stone that is the stone block itself, which is why y matters to stoneAt
         * and prune even though inside ignores it.
         */
        String world;
        String name;          // admin zones only
        String tier;          // stones only
        int x, y, z;
        int radius;
        UUID owner;
        /** True if this zone was made by placing a stone. */
        boolean stone() { return owner != null; }
    }

    /**
     * Supplies settings, messages, the logger, the data folder and the scheduler owner for every
     * other method here.
     */
    private final Mobpocalypse plugin;
    private final File file;
    private final NamespacedKey key;

    /**
     * The only record of zones; every add, remove and prune changes this list and then calls save,
     * so the file mirrors it.
     */
    private final List<Zone> zones = new ArrayList<>();

    /**
     * How far from a player the edge ring is drawn, both along the ground and
     * in height.
     */
    private static final double EDGE_SIGHT = 48.0;

    /**
     * The key below is the tag written onto stone items; tierOf recognises a stone only by it, so
     * a plain block of the same material never counts.
     */
    Zones(Mobpocalypse plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "zones.yml");
        this.key = new NamespacedKey(plugin, "stone");
    }

    // ------------------------------------------------------------------
    // Persistence — one file for both kinds of zone.
    // ------------------------------------------------------------------

    void load() {
        // Clearing first makes a reload replace the list instead of adding duplicates; with no
        // file the result is simply an empty list.
        zones.clear();
        if (!file.isFile()) return;

        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        for (Map<?, ?> m : y.getMapList("zones")) {
            // One string where a number should be and only that zone is lost --
            // every other is loaded.
            try {
                Zone z = new Zone();
                z.world = String.valueOf(m.get("world"));
                // A missing key gives a NullPointerException and a quoted number a
                // ClassCastException, and a malformed owner makes UUID.fromString throw; all are
                // RuntimeExceptions, so the catch below drops just that entry.
                z.x = ((Number) m.get("x")).intValue();
                z.y = ((Number) m.get("y")).intValue();
                z.z = ((Number) m.get("z")).intValue();
                z.radius = ((Number) m.get("radius")).intValue();
                z.name  = m.get("name") == null  ? null : String.valueOf(m.get("name"));
                z.tier  = m.get("tier") == null  ? null : String.valueOf(m.get("tier"));
                z.owner = m.get("owner") == null ? null
                        : UUID.fromString(String.valueOf(m.get("owner")));
                zones.add(z);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("zones.yml: a zone could not be read and is left out ("
                        + e + ").");
            }
        }
    }

    /**
     * Rebuilds the whole file from the list each time, writing name, tier and owner only when set,
     * so load reads them back as null. A failed write is only logged and the in-memory list stays
     * as it is.
     */
    private void save() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Zone z : zones) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("world", z.world);
            m.put("x", z.x); m.put("y", z.y); m.put("z", z.z);
            m.put("radius", z.radius);
            if (z.name  != null) m.put("name",  z.name);
            if (z.tier  != null) m.put("tier",  z.tier);
            if (z.owner != null) m.put("owner", z.owner.toString());
            out.add(m);
        }

        YamlConfiguration y = new YamlConfiguration();
        y.set("zones", out);
        try { y.save(file); }
        catch (IOException e) {
            plugin.getLogger().warning("zones.yml could not be saved: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Queries over all zones
    // ------------------------------------------------------------------

    /** The raw list, for anything that shows the zones rather than guards them. */
    List<Zone> all() { return zones; }

    /** How many of the zones were made by placing a stone. */
    int stones() {
        // Counts only zones with an owner; admin zones are not included.
        int n = 0;
        for (Zone z : zones) if (z.stone()) n++;
        return n;
    }

    /**
     * Uses block coordinates and compares squared distances, so no square root is needed and the
     * edge counts as inside: for a zone at x 0, z 0 with radius 5, block (3, 4) gives 9 + 16 = 25,
     * not more than 25, so it is inside. The long arithmetic keeps large coordinates or radii from
     * overflowing int.
     */
    boolean inside(Location at) {
        // Flat integer distance check against every zone in the same world.
        World w = at.getWorld();
        if (w == null) return false;                 // no world, no zone
        String world = w.getName();
        int x = at.getBlockX(), zz = at.getBlockZ();
        for (Zone z : zones) {
            if (!z.world.equalsIgnoreCase(world)) continue;
            long dx = x - z.x, dz = zz - z.z;
            if (dx * dx + dz * dz <= (long) z.radius * z.radius) return true;
        }
        return false;
    }

    /**
     * Forgets stones whose block is no longer there. A stone is checked only
     * where its chunk is loaded, so pruning never loads a chunk. Admin zones are
     * left alone.
     */
    void prune() {
        boolean changed = false;
        for (Iterator<Zone> it = zones.iterator(); it.hasNext();) {
            Zone z = it.next();
            if (!z.stone()) continue;

            World w = Bukkit.getWorld(z.world);
            // Shifting by 4 gives the chunk index and floors for negatives: block 37 is chunk 2,
            // block -1 is chunk -1. Stones in unloaded chunks or missing worlds are kept as they
            // are.
            if (w == null || !w.isChunkLoaded(z.x >> 4, z.z >> 4)) continue;
            // Compares against the configured block type now, so a stone whose block has been
            // replaced by anything else is forgotten.
            if (w.getBlockAt(z.x, z.y, z.z).getType() != plugin.settings().stoneBlock) {
                it.remove();
                changed = true;
            }
        }
        // The file is rewritten only when something was actually removed.
        if (changed) save();
    }

    // ------------------------------------------------------------------
    // Zones an admin drew
    // ------------------------------------------------------------------

    /** Adds a zone an admin drew, unless that name is taken. */
    boolean add(String name, Location at, int radius) {
        // find ignores case, so "Spawn" and "spawn" count as the same name; the radius is stored
        // as given.
        if (find(name) != null || at.getWorld() == null) return false;

        Zone z = new Zone();
        z.world = at.getWorld().getName();
        z.x = at.getBlockX();
        z.y = at.getBlockY();
        z.z = at.getBlockZ();
        z.radius = radius;
        z.name = name;
        zones.add(z);
        save();
        return true;
    }

    /** Forgets an admin's zone by name; true if there was one to forget. */
    boolean remove(String name) {
        // Only named zones can be found this way, so a stone is never removed here.
        Zone z = find(name);
        if (z == null) return false;
        zones.remove(z);
        save();
        return true;
    }

    /** The admin zone with this name, or null. Stones carry no name, so none
     *  of them answers to one. */
    Zone find(String name) {
        for (Zone z : zones)
            if (z.name != null && z.name.equalsIgnoreCase(name)) return z;
        return null;
    }

    // ------------------------------------------------------------------
    // The stone itself -- a plain block, but not just any one.
    // ------------------------------------------------------------------

    /**
     * A stone item of the given tier. Null if the tier is not in the config.
     */
    ItemStack item(String tierId, int amount) {
        // Tier ids are looked up in lower case and a null id is looked up as an empty string.
        Settings.Tier tier = plugin.settings().tiers.get(tierId == null ? "" : tierId.toLowerCase(Locale.ROOT));
        if (tier == null) return null;

        // An amount of zero or less still yields one item.
        ItemStack item = new ItemStack(plugin.settings().stoneBlock, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;               // only on a server with no item factory

        meta.setDisplayName(Compat.label(name(tier), ChatColor.WHITE));

        // The lore is written in messages.yml, one element to a line.
        List<String> lore = new ArrayList<>();
        // Messages with blank lines give no empty lore lines, since empty pieces of the split are
        // dropped.
        for (String line : plugin.messages().raw("stone.lore", "radius", tier.radius).split("\n"))
            if (!line.isEmpty()) lore.add(Compat.label(line, ChatColor.GRAY));
        meta.setLore(lore);

        // This tag, holding the tier id, is what tierOf reads back when the item is placed; the
        // display name and lore play no part in recognising it.
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, tier.id);
        item.setItemMeta(meta);
        return item;
    }

    /** What the stone carries: its name in the config, else its name in the
     *  messages, else the general stone name. */
    String name(Settings.Tier tier) {
        if (tier.name != null) return tier.name;

        // The message key is built from the tier id, for example "stone.names.gold" for a tier
        // with id gold.
        String named = plugin.messages().text("stone.names." + tier.id);
        if (named != null && !named.isEmpty()) return named;

        // The built-in name is used only when messages have no stone.name at all; otherwise that
        // message is filled in with the tier's radius.
        return plugin.messages().text("stone.name") == null ? "Safe Stone"
                : plugin.messages().raw("stone.name", "radius", tier.radius);
    }

    /** Which tier this item is, if it is one of ours at all. */
    private String tierOf(ItemStack item) {
        // Returns null for anything that is not the configured stone material or carries no meta,
        // and otherwise returns whatever tier id the tag holds, even one since dropped from the
        // config.
        if (item == null || item.getType() != plugin.settings().stoneBlock || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** The stone standing at this block, if one does. */
    private Zone stoneAt(Block b) {
        // A linear scan over all zones, matching stones only and comparing all three coordinates,
        // since each stone is exactly one block.
        String world = b.getWorld().getName();
        for (Zone z : zones)
            if (z.stone() && z.x == b.getX() && z.y == b.getY() && z.z == b.getZ()
                    && z.world.equalsIgnoreCase(world)) return z;
        return null;
    }

    /**
     * Admin zones have no owner, and owner.equals(null) is false, so only stones count toward a
     * player's total.
     */
    private int placedBy(UUID owner) {
        int n = 0;
        for (Zone z : zones) if (owner.equals(z.owner)) n++;
        return n;
    }

    // ------------------------------------------------------------------
    // Placing and breaking
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // ignoreCancelled means a placement another listener already cancelled never reaches this
        // point; blocks without the stone tag are left to the game.
        String tierId = tierOf(e.getItemInHand());
        if (tierId == null) return;

        Player p = e.getPlayer();
        Settings s = plugin.settings();

        // A block is always a block to Bukkit, so this is the only thing standing
        // between a free server and a safe zone.
        String problem = null;
        // The tag value is used as written, without the lower-casing item applies, since item
        // stores tier.id itself.
        Settings.Tier tier = s.tiers.get(tierId);
        // Checks run in order: stones disabled, tier gone from the config, no permission, then the
        // per-player limit. Only the first failing one is reported.
        if (!plugin.pro() || !s.stones) {
            problem = "stone.off";
        } else if (tier == null) {
            problem = "stone.no-tier";
        } else if (!p.hasPermission("mobpocalypse.stone")) {
            problem = "stone.no-permission";
        } else {
            int max = plugin.maxStones(p);
            // With a limit of 3, a player who already has 3 stones is refused and the fourth stays
            // in hand.
            if (placedBy(p.getUniqueId()) >= max) {
                // Cancelled, not consumed: the stone stays in the hand that
                // asked to be used, to be placed once there is room for it.
                e.setCancelled(true);
                p.sendMessage(plugin.messages().line("stone.limit", "max", max));
                return;
            }
        }
        if (problem != null) {
            e.setCancelled(true);
            p.sendMessage(plugin.messages().line(problem));
            return;
        }

        Block b = e.getBlockPlaced();
        Zone z = new Zone();
        z.world = b.getWorld().getName();
        z.x = b.getX(); z.y = b.getY(); z.z = b.getZ();
        // The radius is copied from the tier now, so changing the config later does not resize
        // stones already placed.
        z.radius = tier.radius;
        z.tier = tier.id;
        z.owner = p.getUniqueId();
        zones.add(z);
        save();

        p.sendMessage(plugin.messages().line("stone.placed", "radius", tier.radius));
        // Show the whole ring once it goes in.
        show(p, z);
    }

    /**
     * Runs only for blocks recorded as stones; any other break is left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Zone z = stoneAt(e.getBlock());
        if (z == null) return;

        Player p = e.getPlayer();
        if (!p.getUniqueId().equals(z.owner)) {
            if (!p.hasPermission("mobpocalypse.admin")) {
                e.setCancelled(true);
                p.sendMessage(plugin.messages().line("stone.not-yours"));
                return;
            }
            // An admin may break it, but the stone drops on the spot rather
            // than going into the admin's inventory.
        }

        // The plain block drop is replaced by the tagged stone item below.
        e.setDropItems(false);
        // The zone is forgotten before the item is handed out, so it stops protecting the area
        // even if no item can be made.
        zones.remove(z);
        save();

        boolean own = p.getUniqueId().equals(z.owner);
        // The item is rebuilt from the tier in the current config; if that tier is gone, item
        // returns null and nothing drops.
        ItemStack item = item(z.tier, 1);
        if (item != null) {
            // The owner gets their own stone back -- a full inventory drops the
            // overflow rather than losing it.
            Location at = e.getBlock().getLocation().add(0.5, 0.5, 0.5);
            if (!own) e.getBlock().getWorld().dropItemNaturally(at, item);
            else for (ItemStack left : p.getInventory().addItem(item).values())
                e.getBlock().getWorld().dropItemNaturally(at, left);
        }
        // The message is chosen by whether the breaker owned the stone, not by whether an item was
        // produced.
        p.sendMessage(plugin.messages().line(own ? "stone.removed" : "stone.removed-staff"));
    }

    // ------------------------------------------------------------------
    // Explosions and pistons cannot move or destroy a stone.
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) { keep(e.blockList()); }

    /**
     * Both explosion kinds share keep, so the blast goes ahead and every block but the stones is
     * destroyed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e)   { keep(e.blockList()); }

    /**
     * Removing entries from the event's block list is what spares those blocks; the empty check
     * skips the scan when there are no zones at all.
     */
    private void keep(List<Block> blocks) {
        if (zones.isEmpty()) return;                 // the common case is not worth walking
        for (Iterator<Block> it = blocks.iterator(); it.hasNext();)
            if (stoneAt(it.next()) != null) it.remove();
    }

    /**
     * One stone anywhere among the pushed blocks cancels the whole push, not just that block.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent e) {
        for (Block b : e.getBlocks())
            if (stoneAt(b) != null) { e.setCancelled(true); return; }
    }

    /**
     * Same rule for pulling: the retraction is cancelled if any moved block is a stone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent e) {
        for (Block b : e.getBlocks())
            if (stoneAt(b) != null) { e.setCancelled(true); return; }
    }

    // ------------------------------------------------------------------
    // The first arrival's stone
    // ------------------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Gives the stone only on a first join, with stones enabled and a tier configured, and
        // never to NPC players.
        Player p = e.getPlayer();
        Settings s = plugin.settings();
        if (p.hasPlayedBefore() || !plugin.pro() || !s.stones || s.firstJoinStone.isEmpty()
                || Mobpocalypse.npc(p)) return;

        // firstJoinStone is a tier id; an id missing from the config gives null and the player
        // gets nothing.
        ItemStack item = item(s.firstJoinStone, 1);
        if (item == null) return;

        // Overflow falls at the player's feet rather than vanishing.
        for (ItemStack left : p.getInventory().addItem(item).values())
            p.getWorld().dropItemNaturally(p.getLocation(), left);

        p.sendMessage(plugin.messages().line("stone.welcome"));
    }

    // ------------------------------------------------------------------
    // Edge particles
    // ------------------------------------------------------------------

    /** The nearest zone whose edge is within 16 blocks of this player, or null. */
    Zone near(Player p) {
        // Compares the player's exact position to the zone's block corner. For radius 10, a player
        // 25 blocks from the centre qualifies since 25 is at most 26; among those that qualify the
        // one with the closest centre wins.
        Zone best = null;
        double bestD = Double.MAX_VALUE;
        Location at = p.getLocation();
        for (Zone z : zones) {
            if (at.getWorld() == null || !z.world.equalsIgnoreCase(at.getWorld().getName())) continue;
            double d = Math.hypot(at.getX() - z.x, at.getZ() - z.z);
            if (d <= z.radius + 16 && d < bestD) { best = z; bestD = d; }
        }
        return best;
    }

    /** Shows this player the whole ring, every half second for about ten
     *  seconds, while they stay online and in the zone's world. */
    void show(Player p, Zone z) {
        // Nothing is shown when the particle type is unavailable on this server or the zone's
        // world is not loaded.
        World w = Bukkit.getWorld(z.world);
        if (Compat.dust() == null || w == null) return;

        // One-element arrays let the lambda count its runs and reach its own task, since a lambda
        // cannot change a local variable.
        int[] runs = {0};
        BukkitTask[] task = new BukkitTask[1];
        // The timer is already set when its first run comes on a later tick, so task[0] is never
        // null there; runs come every 10 ticks, so 20 draws span about ten seconds.
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The 21st run cancels, as do leaving the world or going offline; an unlimited reach
            // draws the whole ring.
            if (++runs[0] > 20 || !p.isOnline() || p.getWorld() != w) { task[0].cancel(); return; }
            ring(p, z, w, Double.MAX_VALUE);
        }, 0L, 10L);
    }

    /**
     * Draws, for every online player, the part of each zone's ring near them,
     * for zones whose edge is within {@link #EDGE_SIGHT} of the player.
     */
    void drawEdges() {
        // Nothing to do without zones or without the particle type.
        if (zones.isEmpty() || Compat.dust() == null) return;

        // Each call draws one frame; how often the rings appear depends on how often this is
        // called.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (Mobpocalypse.npc(p)) continue;
            Location at = p.getLocation();
            World w = at.getWorld();
            if (w == null) continue;

            for (Zone z : zones) {
                if (!w.getName().equalsIgnoreCase(z.world)) continue;
                // Skip zones whose edge is far from the player, whether they
                // stand deep inside or far outside.
                double dx = at.getX() - (z.x + 0.5), dz = at.getZ() - (z.z + 0.5);
                // Measures from the block centre. A player at the middle of a radius 100 zone is
                // 100 from its edge, more than 48, so it is skipped; one 60 blocks from a radius
                // 20 centre is 40 away and is drawn.
                if (Math.abs(Math.sqrt(dx * dx + dz * dz) - z.radius) > EDGE_SIGHT) continue;

                // Only ring points within EDGE_SIGHT of the player are sent, so a large ring is
                // drawn in part.
                ring(p, z, w, EDGE_SIGHT);
            }
        }
    }

    /**
     * A circle of particles at ground height, sent to this player only.
     * {@code reach} is how far from the player a dot can be and still be sent.
     */
    private void ring(Player p, Zone z, World w, double reach) {
        // Callers have already checked this is not null.
        Particle dust = Compat.dust();
        // The colour the config names, the same for every zone.
        int rgb = plugin.settings().edgeColor;
        // The config colour is one packed RGB int: 0xFF8000 unpacks to 255, 128, 0. The size 2.4
        // is the dust size.
        Particle.DustOptions dustOpts = new Particle.DustOptions(
                Color.fromRGB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255), 2.4F);

        // One point every ~0.9 blocks of circumference, between 24 and 480.
        int points = Math.max(24, Math.min(480, (int) (2 * Math.PI * z.radius / 0.9)));
        // Points are in reach of the player's position as it is at the start of this call.
        Location at = p.getLocation();

        // Point count scales with circumference: radius 10 gives 2 times pi times 10 over 0.9,
        // about 69.8, cut to 69; radius 2 gives 13, raised to 24; radius 100 gives 698, capped at
        // 480.
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            double x = z.x + 0.5 + Math.cos(a) * z.radius;
            double zz = z.z + 0.5 + Math.sin(a) * z.radius;

            // A flat distance check is cheap -- the column below a point is only
            // looked up for the points that will be sent.
            if (reach < Double.MAX_VALUE
                    && (x - at.getX()) * (x - at.getX()) + (zz - at.getZ()) * (zz - at.getZ())
                        > reach * reach) continue;

            // A point is drawn only if its ground is in a loaded chunk: drawing
            // must never load one.
            int bx = (int) Math.floor(x), bz = (int) Math.floor(zz);
            // floor, not a plain cast, keeps negative coordinates in the right block: -0.3 becomes
            // -1.
            if (!w.isChunkLoaded(bx >> 4, bz >> 4)) continue;

            // A short wall of three dots above the ground; if the ground is far
            // above or below the player, the wall is drawn at the player's height.
            double y = w.getHighestBlockYAt(bx, bz) + 1.6;
            // The highest block is taken at the point, not near the player; when that ground is
            // more than EDGE_SIGHT above or below them, the dots go to player height instead.
            if (Math.abs(y - at.getY()) > EDGE_SIGHT) y = at.getY() + 1.0;

            // With y at ground plus 1.6, the three dots sit at about 0.3, 1.3 and 2.3 above the
            // top block; Player.spawnParticle sends them to this player alone.
            for (int h = 0; h < 3; h++)
                p.spawnParticle(dust, x, y - 1.3 + h, zz, 1, 0.05, 0.2, 0.05, 0, dustOpts);
        }
    }
}
