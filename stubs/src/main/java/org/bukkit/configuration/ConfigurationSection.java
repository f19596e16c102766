/* Stand-in for the Minecraft server's API: a tree of named values addressed by dotted paths
 * ("a.b.c"). A getter whose path is missing falls back to the root's defaults (see
 * MemoryConfiguration.setDefaults), then to the def it was given. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

    /** The keys in file order; with deep, the paths of everything below too. */
    Set<String> getKeys(boolean deep);

    /** Key to value in file order (nested sections as sections); with deep, every path below too. */
    Map<String, Object> getValues(boolean deep);

    /** Set here or in the defaults. */
    boolean contains(String path);

    /** Set here, the defaults not counted. */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes it, a ConfigurationSection or a Map is stored as a nested section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** The list, or null when there is none. */
    List<?> getList(String path);

    /** Each scalar item as text; empty when there is no list. */
    List<String> getStringList(String path);

    /** The items that are maps; empty when there is no list. */
    List<Map<?, ?>> getMapList(String path);

    boolean isList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
