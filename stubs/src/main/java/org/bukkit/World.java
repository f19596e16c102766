/* Stand-in for the Minecraft server's API: a world of blocks and entities. */
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Warden;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: bedrock at y=-64, stone up to 60, dirt 61-63 and grass at y=64, so one stands at
 * y=65, with air above up to the build limit (319). A lake of water 64x64 and 3 deep (y=62-64, sand
 * below) lies at x=16..79, z=-32..31, east of the spawn block (0, 65, 0). Only blocks that differ
 * from that generator are stored. Chunks count as loaded within 8 chunks of the spawn or of a
 * player in this world.
 */
public class World {
    public static final int MIN_Y = -64;
    public static final int MAX_HEIGHT = 320;
    public static final int GROUND = 64;
    /** Chunks around spawn and players that count as loaded. */
    public static final int VIEW_CHUNKS = 8;
    public static final int LAKE_X1 = 16, LAKE_X2 = 79, LAKE_Z1 = -32, LAKE_Z2 = 31, LAKE_BOTTOM = 62;

    private final Server server;
    private final String name;
    private int spawnX = 0, spawnY = GROUND + 1, spawnZ = 0;
    /** Blocks that differ from the generator, by packed position. */
    private final Map<Long, Material> changed = new HashMap<>();
    /** Highest changed y in each column, by packed column. */
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    /** Host side: {@code Server.createWorld} makes worlds. */
    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public Server getServer() { return server; }

    // ---- blocks

    public int getMaxHeight() { return MAX_HEIGHT; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** What the generator puts at a position. */
    public static Material generated(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_HEIGHT) return Material.VOID_AIR;
        boolean lake = x >= LAKE_X1 && x <= LAKE_X2 && z >= LAKE_Z1 && z <= LAKE_Z2;
        if (y > GROUND) return Material.AIR;
        if (y == MIN_Y) return Material.BEDROCK;
        if (lake && y >= LAKE_BOTTOM) return Material.WATER;
        if (lake && y == LAKE_BOTTOM - 1) return Material.SAND;
        if (y == GROUND) return Material.GRASS_BLOCK;
        if (y >= GROUND - 3) return Material.DIRT;
        return Material.STONE;
    }

    /** The type at a position (used by Block). */
    public Material typeAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_HEIGHT) return Material.VOID_AIR;
        Material m = changed.get(pack(x, y, z));
        return m != null ? m : generated(x, y, z);
    }

    /** Sets the type at a position (used by Block); outside the build height nothing changes. */
    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == null || !type.isBlock()) throw new IllegalArgumentException("not a block: " + type);
        if (y < MIN_Y || y >= MAX_HEIGHT) return;
        long key = pack(x, y, z);
        if (type == generated(x, y, z)) {
            changed.remove(key);
        } else {
            changed.put(key, type);
            columnTop.merge(column(x, z), y, Math::max);
        }
    }

    private static boolean air(Material m) {
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    /** The y of the highest block in the column that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        Integer top = columnTop.get(column(x, z));
        int y = Math.max(GROUND, top == null ? GROUND : top);
        for (; y > MIN_Y; y--) {
            if (!air(typeAt(x, y, z))) return y;
        }
        return MIN_Y;
    }

    public int getHighestBlockYAt(Location at) {
        return getHighestBlockYAt(at.getBlockX(), at.getBlockZ());
    }

    // ---- chunks and spawn

    /** Loaded: within {@link #VIEW_CHUNKS} chunks of the spawn chunk or of a player here. */
    public boolean isChunkLoaded(int cx, int cz) {
        if (near(cx, cz, spawnX >> 4, spawnZ >> 4)) return true;
        for (Player p : getPlayers()) {
            Location at = p.getLocation();
            if (near(cx, cz, at.getBlockX() >> 4, at.getBlockZ() >> 4)) return true;
        }
        return false;
    }

    private static boolean near(int cx, int cz, int ox, int oz) {
        return Math.abs(cx - ox) <= VIEW_CHUNKS && Math.abs(cz - oz) <= VIEW_CHUNKS;
    }

    /** The spawn block's position: whole numbers (players appear at its centre, +0.5). */
    public Location getSpawnLocation() {
        return new Location(this, spawnX, spawnY, spawnZ);
    }

    // ---- entities

    /** Everything in the world, players included (a copy). */
    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player) out.add((Player) e);
        return out;
    }

    /** The entity with this UUID in this world, or null. */
    public Entity getEntity(UUID id) { return entities.get(id); }

    /** Host side: puts an entity into this world's list (its location must be in this world). */
    public void addEntity(Entity e) {
        if (e.getWorld() != this) throw new IllegalArgumentException(e + " is not in world " + name);
        entities.put(e.getUniqueId(), e);
    }

    /** Host side: takes an entity out of this world's list. */
    public void removeEntity(Entity e) {
        if (entities.get(e.getUniqueId()) == e) entities.remove(e.getUniqueId());
    }

    private Location here(Location at) {
        if (at == null) throw new IllegalArgumentException("no location");
        Location l = at.clone();
        l.setWorld(this);
        return l;
    }

    /** Makes a new entity of this kind here and adds it. */
    public Entity spawnEntity(Location at, EntityType type) {
        if (type == null || !type.isSpawnable()) throw new IllegalArgumentException("cannot spawn " + type);
        Location l = here(at);
        Class<? extends Entity> c = type.getEntityClass();
        Entity e;
        if (c == Warden.class) e = new Warden(type, l);
        else if (c == PiglinAbstract.class) e = new PiglinAbstract(type, l);
        else if (c == Hoglin.class) e = new Hoglin(type, l);
        else if (c == PigZombie.class) e = new PigZombie(type, l);
        else if (c == Ageable.class) e = new Ageable(type, l);
        else if (c == Mob.class) e = new Mob(type, l);
        else if (c == Trident.class) e = new Trident(type, l);
        else if (c == AbstractArrow.class) e = new AbstractArrow(type, l);
        else if (c == Firework.class) e = new Firework(type, l);
        else throw new IllegalArgumentException("cannot spawn " + type);
        addEntity(e);
        return e;
    }

    /** Makes a new entity of the kind whose class this is (e.g. Firework) and adds it. */
    public <T extends Entity> T spawn(Location at, Class<T> kind) {
        for (EntityType type : EntityType.values()) {
            if (type.getEntityClass() == kind && type.isSpawnable()) return kind.cast(spawnEntity(at, type));
        }
        throw new IllegalArgumentException("cannot spawn a " + (kind == null ? null : kind.getSimpleName()));
    }

    /** Drops a copy of the stack on the ground; printed as {@code [world] drop: DIAMOND x3 at x, y, z}. */
    public Item dropItemNaturally(Location at, ItemStack stack) {
        if (stack == null || stack.getType() == null || air(stack.getType())) {
            throw new IllegalArgumentException("cannot drop " + stack);
        }
        Item item = new Item(here(at), stack);
        addEntity(item);
        server.print(name, "drop", stack.getType() + " x" + stack.getAmount() + " at "
                + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", at.getX(), at.getY(), at.getZ()));
        return item;
    }

    // ---- particles

    /** Particles for everyone near: counted, see {@link #particles(Particle)}. */
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        if (particle == null) return;
        particles.merge(particle, Math.max(0, count), Integer::sum);
    }

    /** Host side: how many particles of this kind were spawned in this world. */
    public int particles(Particle particle) {
        Integer n = particles.get(particle);
        return n == null ? 0 : n;
    }

    /** One server tick for every entity here. */
    public void tick() {
        for (Entity e : new ArrayList<>(entities.values())) e.tick();
    }

    @Override
    public String toString() { return "World{" + name + "}"; }
}
