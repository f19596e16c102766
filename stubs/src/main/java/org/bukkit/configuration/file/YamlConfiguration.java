/* Stand-in for the Minecraft server's API: a configuration read from and written as YAML through
 * snakeyaml (its safe loader, block style, indent 2). Mapping keys become their text (so "1:" is the
 * key "1"); ConfigurationSerializable objects travel as maps with a "==" entry naming their class. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads and writes YAML as Bukkit's YamlConfiguration does, except for comments and for how
 * serialized objects are named and rebuilt, as noted at each.
 */
public class YamlConfiguration extends FileConfiguration {

    /** The key that names the class of a serialized object. */
    private static final String TYPE_KEY = "==";

    public YamlConfiguration() {
    }

    /** Reads a file; a missing or unreadable file gives an empty configuration (the latter logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration conf = new YamlConfiguration();
        try {
            conf.load(file);
        } catch (FileNotFoundException | NoSuchFileException missing) {
            // nothing to read: empty
        } catch (IOException | InvalidConfigurationException e) {
            PluginManager.serverLogger().log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return conf;
    }

    /** Reads a reader to its end; unreadable text gives an empty configuration, logged. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration conf = new YamlConfiguration();
        try {
            conf.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            PluginManager.serverLogger().log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return conf;
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = section(this);
        return data.isEmpty() ? "" : yaml().dump(data);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("the top level of the YAML is not a map of keys to values");
        }
        // Comments in the text are dropped here, so a later save writes none; Bukkit's
        // YamlConfiguration keeps at least the header comment and writes it back on save.
        clearValues();
        if (root == null) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) putRaw(String.valueOf(e.getKey()), fromYaml(e.getValue()));
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    // ----- loading: plain snakeyaml objects to configuration values

    private static Object fromYaml(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), fromYaml(e.getValue()));
            return out.containsKey(TYPE_KEY) ? deserialize(out) : out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(fromYaml(o));
            return out;
        }
        return v;
    }

    /** The object a "==" map stands for, or the map itself when its class cannot build it. */
    private static Object deserialize(Map<String, Object> map) {
        String name = String.valueOf(map.get(TYPE_KEY));
        Map<String, Object> fields = new LinkedHashMap<>(map);
        fields.remove(TYPE_KEY);
        try {
            // Only a public static deserialize(Map) on the class named by its full name is tried
            // here; Bukkit's ConfigurationSerialization also resolves registered aliases and
            // accepts a static valueOf(Map) or a constructor taking a Map.
            Method build = type(name).getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(build.getModifiers())) throw new NoSuchMethodException(name + ".deserialize is not static");
            return build.invoke(null, fields);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Throwable why = e.getCause() != null ? e.getCause() : e;
            PluginManager.serverLogger().log(Level.WARNING, "Could not deserialize " + name + " (" + why + "); kept as a map");
            return map;
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, true, context);
            } catch (ClassNotFoundException ignored) {
                // try the stand-in's own loader next
            }
        }
        return Class.forName(name, true, YamlConfiguration.class.getClassLoader());
    }

    // ----- saving: configuration values to plain maps, lists and scalars

    private static Map<String, Object> section(ConfigurationSection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : s.getValues(false).entrySet()) out.put(e.getKey(), toYaml(e.getValue()));
        return out;
    }

    private static Object toYaml(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof java.util.Date || v instanceof byte[]) return v;
        if (v instanceof ConfigurationSection s) return section(s);
        if (v instanceof ConfigurationSerializable s) {
            Map<String, Object> out = new LinkedHashMap<>();
            // The full class name is always written here; Bukkit writes the alias from
            // ConfigurationSerialization, which can be a registered or SerializableAs name.
            out.put(TYPE_KEY, s.getClass().getName());
            for (Map.Entry<String, Object> e : s.serialize().entrySet()) out.put(e.getKey(), toYaml(e.getValue()));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), toYaml(e.getValue()));
            return out;
        }
        if (v instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>(c.size());
            for (Object o : c) out.add(toYaml(o));
            return out;
        }
        if (v instanceof Object[] a) return toYaml(java.util.Arrays.asList(a));
        if (v instanceof Enum<?> e) return e.name();
        if (v instanceof Character || v instanceof UUID) return v.toString();
        return String.valueOf(v);
    }
}
