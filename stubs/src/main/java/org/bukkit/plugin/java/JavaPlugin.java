/* Stand-in for the Minecraft server's API: the base class of a plugin's main class. The
 * PluginManager builds it from plugin.yml and calls init (data folder, description, resources,
 * logger) before onLoad; enabling calls onEnable, disabling onDisable. Resources come from the
 * plugin's own jar (or the loader it was loaded from); config.yml in the data folder is read with
 * the bundled config.yml as its defaults. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File dataFolder;
    private Function<String, URL> resources;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
    }

    /** Host side, called once by the PluginManager before onLoad. */
    public final void init(PluginDescriptionFile description, File dataFolder, Function<String, URL> resources,
                           Logger logger) {
        if (this.description != null) throw new IllegalStateException(description.getName() + " is already set up");
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = logger;
        for (Map.Entry<String, Map<String, Object>> c : description.getCommands().entrySet()) {
            commands.put(c.getKey().toLowerCase(Locale.ROOT), new PluginCommand(c.getKey(), this, c.getValue()));
        }
    }

    /** Host side: turns the plugin on (then onEnable) or off (then onDisable); no change, no call. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    /** A command from plugin.yml by name or alias, any case; null when it declares none such. */
    public PluginCommand getCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(key);
        if (c != null) return c;
        for (PluginCommand each : commands.values()) {
            for (String alias : each.getAliases()) if (alias.equalsIgnoreCase(key)) return each;
        }
        return null;
    }

    /** A file bundled in the plugin, or null when there is none. */
    public InputStream getResource(String path) {
        URL url = resources.apply(path.replace('\\', '/'));
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file to the same path under the data folder; an existing copy is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        String clean = path.replace('\\', '/');
        File out = new File(dataFolder, clean);
        try (InputStream in = getResource(clean)) {
            if (in == null) throw new IllegalArgumentException("The plugin has no bundled file " + clean);
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + clean + " to " + out + ": " + e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder again, with the bundled config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration conf = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) conf.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.warning("The bundled config.yml could not be read: " + e);
        }
        config = conf;
    }

    /** Copies the bundled config.yml to the data folder unless one is there already. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getName() + " v" + description.getVersion();
    }
}
