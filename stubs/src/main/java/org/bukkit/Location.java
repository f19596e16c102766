/* Stand-in for the Minecraft server's API: a position (and facing) in a world. */
package org.bukkit;

import org.bukkit.block.Block;

/** A mutable point in a world, with a facing. {@link #add} changes this location and returns it. */
public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }

    /** The block coordinate: the floor, so -0.3 lies in block -1. */
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    /** The block this location lies in. */
    public Block getBlock() {
        if (world == null) throw new IllegalStateException("location has no world");
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Location other) {
        // This stub adds the coordinates whatever world the other location is in, whereas Bukkit
        // throws IllegalArgumentException for a location in another world.
        return add(other.x, other.y, other.z);
    }

    /** Squared distance; both locations must be in the same world. */
    public double distanceSquared(Location o) {
        if (o == null) throw new IllegalArgumentException("no location to measure to");
        // Two locations that both have no world pass this check and are measured, whereas Bukkit
        // throws IllegalArgumentException when either world is null.
        if (o.world != world) {
            throw new IllegalArgumentException("cannot measure between worlds "
                    + (world == null ? "null" : world.getName()) + " and "
                    + (o.world == null ? "null" : o.world.getName()));
        }
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;
        Location l = (Location) o;
        return world == l.world && Double.compare(x, l.x) == 0 && Double.compare(y, l.y) == 0
                && Double.compare(z, l.z) == 0 && Float.compare(yaw, l.yaw) == 0
                && Float.compare(pitch, l.pitch) == 0;
    }

    @Override
    public int hashCode() {
        int h = world == null ? 0 : world.getName().hashCode();
        h = 31 * h + Double.hashCode(x);
        h = 31 * h + Double.hashCode(y);
        h = 31 * h + Double.hashCode(z);
        h = 31 * h + Float.hashCode(yaw);
        return 31 * h + Float.hashCode(pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? "null" : world.getName()) + ", x=" + x + ", y=" + y
                + ", z=" + z + ", yaw=" + yaw + ", pitch=" + pitch + "}";
    }
}
