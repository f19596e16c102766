/* Stand-in for the Minecraft server's API: loads plugins, enables and disables them, and delivers
 * events to their listeners.
 *
 * Host side (the stand-in Server, the example console and tests):
 *   static void setOutput(Consumer<String> out)   where every log line goes (default System.out);
 *       a plugin's logger prints "[console] [<PluginName>] <LEVEL: >message" (the level only when
 *       it is not INFO, colour codes stripped), the server logger "[console] <LEVEL: >message".
 *   static Logger serverLogger()                  the server's own logger, in that format.
 *   Plugin loadPlugin(File jarOrClassesDir, File pluginsFolder)   plugin.yml from the jar/folder,
 *       classes through a URLClassLoader whose parent is the stand-in's loader.
 *   Plugin loadPlugin(ClassLoader loader, File pluginsFolder)     plugin.yml and classes from loader.
 *       Both set the data folder (pluginsFolder/<name>/), description, resources and logger, then call
 *       onLoad; they throw IllegalStateException when the plugin cannot be loaded.
 *   void enablePlugin(Plugin) / disablePlugin(Plugin) / addPlugin(Plugin)
 *   PluginCommand command(String label)           an enabled plugin's command by name or alias.
 *   String permissionDefault(String node)         plugin.yml default of a declared permission.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private static volatile Consumer<String> output = System.out::println;
    private static final Logger SERVER = logger("Server", "");

    /** One registered handler method. */
    private record Registered(Listener listener, Method method, Class<?> type, Plugin plugin, boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<EventPriority, List<Registered>> handlers = new EnumMap<>(EventPriority.class);

    public PluginManager() {
        for (EventPriority p : EventPriority.values()) handlers.put(p, new CopyOnWriteArrayList<>());
    }

    // ----- output

    public static void setOutput(Consumer<String> out) {
        output = out;
    }

    public static Logger serverLogger() {
        return SERVER;
    }

    /** A logger that prints through the output sink, each line tagged "[console] " + tag. */
    private static Logger logger(String name, String tag) {
        Logger log = new Logger(name, null) {
        };
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        SimpleFormatter text = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                String message = ChatColor.stripColor(String.valueOf(text.formatMessage(r))).stripTrailing();
                for (String line : message.split("\n", -1)) output.accept("[console] " + tag + level + line);
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) output.accept("[console] " + tag + line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    // ----- loading

    public Plugin loadPlugin(File jarOrClassesDir, File pluginsFolder) {
        if (!jarOrClassesDir.exists()) throw new IllegalStateException(jarOrClassesDir + " does not exist");
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.toURI().toURL()},
                    PluginManager.class.getClassLoader());
            // findResource looks in the jar only, never in the parent's classpath.
            return load(loader, loader::findResource, pluginsFolder, jarOrClassesDir.toString());
        } catch (IOException e) {
            throw new IllegalStateException("Could not load a plugin from " + jarOrClassesDir + ": " + e, e);
        }
    }

    public Plugin loadPlugin(ClassLoader loader, File pluginsFolder) {
        return load(loader, loader::getResource, pluginsFolder, String.valueOf(loader));
    }

    private Plugin load(ClassLoader loader, Function<String, URL> resources, File pluginsFolder, String from) {
        try {
            URL yml = resources.apply("plugin.yml");
            if (yml == null) throw new IllegalStateException("no plugin.yml in " + from);
            YamlConfiguration conf = new YamlConfiguration();
            conf.loadFromString(new String(read(yml), StandardCharsets.UTF_8));
            PluginDescriptionFile description = new PluginDescriptionFile(conf);
            if (getPlugin(description.getName()) != null)
                throw new IllegalStateException("a plugin named " + description.getName() + " is already loaded");
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main))
                throw new IllegalStateException(description.getMain() + " does not extend JavaPlugin");
            var constructor = main.getDeclaredConstructor();
            constructor.setAccessible(true);
            JavaPlugin plugin = (JavaPlugin) constructor.newInstance();
            plugin.init(description, new File(pluginsFolder, description.getName()), resources,
                    logger(description.getName(), "[" + description.getName() + "] "));
            plugin.onLoad();
            plugins.put(description.getName(), plugin);
            return plugin;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception | LinkageError e) {
            throw new IllegalStateException("Could not load a plugin from " + from + ": " + e, e);
        }
    }

    private static byte[] read(URL url) throws IOException {
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Adds a plugin built by the host (no plugin.yml, no loading): it is enabled as it says. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        Plugin p = plugins.get(name);
        if (p != null) return p;
        for (Plugin each : plugins.values()) if (each.getName().equalsIgnoreCase(name)) return each;
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin jp) || jp.isEnabled()) return;
        jp.getLogger().info("Enabling " + jp.getName() + " v" + jp.getDescription().getVersion());
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            jp.getLogger().log(Level.SEVERE, "Error while enabling " + jp.getName() + "; it is disabled again", t);
            disablePlugin(jp);
        }
    }

    /** Calls onDisable, then drops the plugin's listeners and cancels its tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            jp.getLogger().info("Disabling " + jp.getName() + " v" + jp.getDescription().getVersion());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                jp.getLogger().log(Level.SEVERE, "Error while disabling " + jp.getName(), t);
            }
        }
        for (List<Registered> list : handlers.values()) list.removeIf(h -> h.plugin() == plugin);
        try {
            Bukkit.getScheduler().cancelTasks(plugin);
        } catch (RuntimeException noServer) {
            // no server set up: no scheduler, no tasks
        }
    }

    // ----- events

    /** Registers each public @EventHandler method of the listener that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled())
            throw new IllegalStateException(plugin.getName() + " registered a listener while not enabled");
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(m -> Arrays.toString(m.getParameterTypes())));
        for (Method m : methods) {
            EventHandler at = m.getAnnotation(EventHandler.class);
            if (at == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                log(plugin).severe(listener.getClass().getName() + "." + m.getName()
                        + " is marked @EventHandler but does not take exactly one event; it is skipped");
                continue;
            }
            m.setAccessible(true);
            handlers.get(at.priority()).add(new Registered(listener, m, params[0], plugin, at.ignoreCancelled()));
        }
    }

    /** Calls the handlers whose event type fits, LOWEST to MONITOR, in registration order within one priority. */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Registered h : handlers.get(priority)) {
                if (!h.type().isInstance(event)) continue;
                if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    h.method().invoke(h.listener(), event);
                } catch (InvocationTargetException e) {
                    log(h.plugin()).log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                            + h.plugin().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    log(h.plugin()).log(Level.SEVERE, "Could not call " + h.method(), e);
                }
            }
        }
    }

    private static Logger log(Plugin plugin) {
        Logger l = plugin.getLogger();
        return l != null ? l : SERVER;
    }

    // ----- commands and permissions

    /** The command of an enabled plugin by name or alias, any case, optionally written "plugin:name". */
    public PluginCommand command(String label) {
        String name = label.toLowerCase(Locale.ROOT);
        String owner = null;
        int colon = name.indexOf(':');
        if (colon > 0) {
            owner = name.substring(0, colon);
            name = name.substring(colon + 1);
        }
        for (Plugin p : plugins.values()) {
            if (!(p instanceof JavaPlugin jp) || !jp.isEnabled()) continue;
            if (owner != null && !jp.getName().equalsIgnoreCase(owner)) continue;
            PluginCommand c = jp.getCommand(name);
            if (c != null) return c;
        }
        return null;
    }

    /** The plugin.yml default ("true", "false", "op", "not op") of a declared permission, or null. */
    public String permissionDefault(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        for (Plugin p : plugins.values()) {
            PluginDescriptionFile d = p.getDescription();
            if (d != null && d.getPermissions().containsKey(key)) return d.getPermissions().get(key);
        }
        return null;
    }
}
