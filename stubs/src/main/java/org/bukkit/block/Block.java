/* Stand-in for the Minecraft server's API: one block position of a world. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A view of one position: its type is read from and written to the world each time. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.typeAt(x, y, z); }

    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    /** Whether one can walk through it: anything that is not solid. */
    public boolean isPassable() { return !getType().isSolid(); }

    public boolean isLiquid() {
        Material t = getType();
        return t == Material.WATER || t == Material.LAVA;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Block)) return false;
        Block b = (Block) o;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}";
    }
}
