/* Stand-in for the Minecraft server's API: a plugin's plugin.yml - its name, version, main class,
 * the commands it declares (each a map of its settings: aliases, usage, permission...) and the
 * permissions it declares with their "default:" (true, false, op or not op; op when not given). */
package org.bukkit.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissions = new LinkedHashMap<>();

    /** Reads a loaded plugin.yml; name and main are required. */
    public PluginDescriptionFile(ConfigurationSection yml) {
        name = yml.getString("name");
        main = yml.getString("main");
        version = yml.getString("version", "");
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+"))
            throw new IllegalArgumentException("plugin.yml: name is missing or holds other than letters, digits, space, _ . -");
        if (main == null || main.isBlank()) throw new IllegalArgumentException("plugin.yml of " + name + ": main is missing");
        // getValues rather than getConfigurationSection(key): keys such as "mobpocalypse.play"
        // hold dots that a path would split.
        ConfigurationSection cmds = yml.getConfigurationSection("commands");
        if (cmds != null) {
            for (Map.Entry<String, Object> e : cmds.getValues(false).entrySet()) {
                Map<String, Object> settings = e.getValue() instanceof ConfigurationSection s
                        ? new LinkedHashMap<>(s.getValues(false)) : new LinkedHashMap<>();
                commands.put(e.getKey(), Collections.unmodifiableMap(settings));
            }
        }
        ConfigurationSection perms = yml.getConfigurationSection("permissions");
        if (perms != null) {
            for (Map.Entry<String, Object> e : perms.getValues(false).entrySet()) {
                Object def = e.getValue() instanceof ConfigurationSection s ? s.get("default") : null;
                permissions.put(e.getKey().toLowerCase(Locale.ROOT), permissionDefault(def));
            }
        }
    }

    private static String permissionDefault(Object def) {
        if (def == null) return "op";
        String d = String.valueOf(def).trim().toLowerCase(Locale.ROOT);
        return switch (d) {
            case "true", "false", "op" -> d;
            case "not op", "notop", "not_op", "!op" -> "not op";
            default -> "op";
        };
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Command name (as written) to its settings. */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    /** Lower-cased permission node to its default: "true", "false", "op" or "not op". */
    public Map<String, String> getPermissions() {
        return Collections.unmodifiableMap(permissions);
    }
}
