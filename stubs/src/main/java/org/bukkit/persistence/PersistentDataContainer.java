/* Stand-in for the Minecraft server's API: the tagged values an entity or item meta carries,
 * keyed by NamespacedKey. A stored number is handed back as whichever number type is asked for,
 * since a trip through YAML may change e.g. a Byte into an Integer. toMap/putAll move the content
 * to and from plain "ns:key" maps for saving. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /** Stores value under key; a null value removes the key. */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    /** The value under key as the asked type, or null when absent or of another kind. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return convert(values.get(key), type.getComplexType());
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** The content as "ns:key" to value, in insertion order. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) out.put(e.getKey().toString(), e.getValue());
        return out;
    }

    /** Adds the entries of a map written by toMap; keys that are not valid "ns:key" are skipped. */
    public void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(e.getKey()));
            if (key != null && e.getValue() != null) values.put(key, e.getValue());
        }
    }

    private static <C> C convert(Object v, Class<C> type) {
        if (v == null) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (!(v instanceof Number n)) return null;
        Object out;
        if (type == Integer.class) out = n.intValue();
        else if (type == Long.class) out = n.longValue();
        else if (type == Double.class) out = n.doubleValue();
        else if (type == Byte.class) out = n.byteValue();
        else if (type == Short.class) out = n.shortValue();
        else if (type == Float.class) out = n.floatValue();
        else return null;
        return type.cast(out);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer other && normal().equals(other.normal());
    }

    @Override
    public int hashCode() {
        return normal().hashCode();
    }

    /** Numbers compared by value whatever their class, so a reloaded container equals the original. */
    private Map<NamespacedKey, Object> normal() {
        Map<NamespacedKey, Object> out = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Double || v instanceof Float) out.put(e.getKey(), ((Number) v).doubleValue());
            else if (v instanceof Number n) out.put(e.getKey(), n.longValue());
            else out.put(e.getKey(), v);
        }
        return out;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
