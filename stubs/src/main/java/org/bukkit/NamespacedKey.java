/* Stand-in for the Minecraft server's API: a key made of a namespace (a plugin's lower-cased name,
 * or "minecraft") and a path, written "namespace:key". */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !namespace.matches("[a-z0-9._-]+"))
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Reads "ns:key" (or a bare key, in minecraft's namespace); null when it is not a valid key. */
    public static NamespacedKey fromString(String text) {
        if (text == null) return null;
        int colon = text.indexOf(':');
        try {
            return colon < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
