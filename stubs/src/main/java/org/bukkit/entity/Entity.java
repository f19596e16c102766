/* Stand-in for the Minecraft server's API: any entity in a world (mob, player, projectile, item). */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/**
 * An entity has a UUID, a kind and a place. It is valid while it is in its world's entity list and
 * not dead; {@link #remove()} takes it out for good. Two entity objects are equal when their UUIDs
 * are.
 */
public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    /** Dead (living entities) or removed (everything but players). */
    private boolean dead;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private int fireTicks;
    private EntityDamageEvent lastDamageCause;
    private final PersistentDataContainer data = new PersistentDataContainer();
    /** Metadata by key, one value per owning plugin (the host may own values with a null plugin). */
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new LinkedHashMap<>();

    /**
     * Makes an entity of this kind at this place, not yet in the world: {@code World.spawnEntity},
     * {@code World.spawn} and {@code World.dropItemNaturally} make entities and add them.
     */
    public Entity(EntityType type, Location at) {
        this(type, at, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location at, UUID uuid) {
        if (type == null || at == null) throw new IllegalArgumentException("an entity needs a kind and a place");
        this.type = type;
        this.location = at.clone();
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }

    public EntityType getType() { return type; }

    public World getWorld() { return location.getWorld(); }

    /** A copy of where it is. */
    public Location getLocation() { return location.clone(); }

    /** Moves it, between worlds too. A dead or removed entity does not move. */
    public boolean teleport(Location to) {
        if (to == null || to.getWorld() == null || dead) return false;
        World from = location.getWorld();
        boolean listed = from != null && from.getEntity(uuid) == this;
        if (listed && from != to.getWorld()) from.removeEntity(this);
        location = to.clone();
        if (listed && from != to.getWorld()) to.getWorld().addEntity(this);
        return true;
    }

    /** In its world and not dead. */
    public boolean isValid() {
        World w = location.getWorld();
        return !dead && w != null && w.getEntity(uuid) == this;
    }

    public boolean isDead() { return dead; }

    /** Marks it dead (or removed); the world list is left to the caller. */
    protected void setDead(boolean dead) { this.dead = dead; }

    /** Takes it out of its world for good. */
    public void remove() {
        dead = true;
        World w = location.getWorld();
        if (w != null) w.removeEntity(this);
    }

    /** Its custom name, else the kind's name ("Zombified Piglin"). */
    public String getName() {
        if (customName != null) return customName;
        StringBuilder b = new StringBuilder();
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    public void setCustomName(String name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    /** Ticks it keeps burning; {@code Server.tick()} counts them down. */
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = Math.max(0, ticks); }

    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    // ---- metadata

    public void setMetadata(String key, MetadataValue value) {
        if (key == null || value == null) throw new IllegalArgumentException("metadata needs a key and a value");
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }

    public List<MetadataValue> getMetadata(String key) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        return values == null ? Collections.emptyList() : new ArrayList<>(values.values());
    }

    public boolean hasMetadata(String key) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    /** One server tick for this entity: burning counts down. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity && ((Entity) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " " + getName() + " " + uuid + " at "
                + (getWorld() == null ? "?" : getWorld().getName()) + " " + String.format(Locale.ROOT,
                "%.1f %.1f %.1f", location.getX(), location.getY(), location.getZ()) + (dead ? " dead" : "") + "}";
    }
}
