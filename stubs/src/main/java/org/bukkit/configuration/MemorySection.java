/* Stand-in for the Minecraft server's API: a configuration section kept in memory. Values live in a
 * LinkedHashMap, so keys keep the order they were set or read in; a nested section is a
 * MemorySection stored as the value. Missing paths fall back to the root's defaults. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds values under dotted paths as Bukkit's MemorySection does, but its getters with a given
 * default, its string getter and its number getters follow other rules than Bukkit's, as noted at
 * each.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    /** The full path from the root, "" for the root itself. */
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.parent = null;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(this, "", deep, out);
        return out;
    }

    private static void collect(MemorySection s, String prefix, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection sub) collect(sub, prefix + e.getKey() + ".", true, out);
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return find(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // A missing path falls back to the root's defaults before def here; Bukkit's get(path,
        // def) returns def whenever the path is missing, whatever defaults the root has, and its
        // typed getters with a def do the same.
        Object v = find(path);
        if (v != null) return v;
        ConfigurationSection defaults = defaults();
        if (defaults != null) {
            Object d = defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
            if (d != null) return d;
        }
        return def;
    }

    /** The value at path in this tree only, or null. */
    private Object find(String path) {
        if (path.isEmpty()) return this;
        MemorySection s = this;
        String rest = path;
        int dot;
        while ((dot = rest.indexOf('.')) >= 0) {
            if (!(s.map.get(rest.substring(0, dot)) instanceof MemorySection sub)) return null;
            s = sub;
            rest = rest.substring(dot + 1);
        }
        return s.map.get(rest);
    }

    /** The defaults of this tree's root, or null. */
    private ConfigurationSection defaults() {
        MemorySection root = this;
        while (root.parent != null) root = root.parent;
        return root instanceof MemoryConfiguration c ? c.getDefaults() : null;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = this;
        String rest = path;
        int dot;
        while ((dot = rest.indexOf('.')) >= 0) {
            String key = rest.substring(0, dot);
            if (s.map.get(key) instanceof MemorySection sub) s = sub;
            else if (value == null) return;
            else {
                MemorySection sub = new MemorySection(s, key);
                s.map.put(key, sub);
                s = sub;
            }
            rest = rest.substring(dot + 1);
        }
        s.putRaw(rest, value);
    }

    /** Stores value under one key, with no path splitting; a section or map becomes a new nested section. */
    protected void putRaw(String key, Object value) {
        if (value == null) {
            map.remove(key);
            return;
        }
        Map<?, ?> entries = value instanceof ConfigurationSection cs ? cs.getValues(false)
                : value instanceof Map<?, ?> m ? m : null;
        if (entries == null) {
            map.put(key, value);
            return;
        }
        MemorySection sub = new MemorySection(this, key);
        for (Map.Entry<?, ?> e : entries.entrySet()) sub.putRaw(String.valueOf(e.getKey()), e.getValue());
        map.put(key, sub);
    }

    /** Empties this section. */
    protected void clearValues() {
        map.clear();
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<String, Object>());
        return getConfigurationSection(path);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // Only a single value is turned into text here, so a list or section gives def; Bukkit's
        // getString gives the toString of any non-null value.
        return scalar(v) ? String.valueOf(v) : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Number n = number(get(path));
        return n == null ? def : n.intValue();
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Number n = number(get(path));
        return n == null ? def : n.longValue();
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Number n = number(get(path));
        return n == null ? def : n.doubleValue();
    }

    /** A single value (text, number, boolean, date...), not a section, map or list. */
    private static boolean scalar(Object v) {
        return v != null && !(v instanceof ConfigurationSection) && !(v instanceof Map) && !(v instanceof java.util.Collection);
    }

    /** A Number as is, numeric text parsed, anything else null. */
    private static Number number(Object v) {
        // Numeric text such as "12" counts as a number here, so getInt gives 12; Bukkit's getInt,
        // getLong and getDouble accept only Number values and give def for text.
        if (v instanceof Number n) return n;
        if (!(v instanceof String s)) return null;
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException notWhole) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (scalar(o)) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection cs ? cs : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', " + map + "]";
    }
}
