/* Stand-in for the Minecraft server's API: a fixed metadata value (used by the host to mark players). */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** Holds one value; the as* readers convert numbers, booleans and text between each other. */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    @Override public Object value() { return value; }

    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof String) return Boolean.parseBoolean(((String) value).trim());
        return value != null;
    }

    @Override
    public int asInt() {
        return (int) asDouble();
    }

    @Override
    public double asDouble() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override public String asString() { return value == null ? "" : value.toString(); }

    @Override public Plugin getOwningPlugin() { return owner; }

    @Override public String toString() { return "FixedMetadataValue{" + value + "}"; }
}
