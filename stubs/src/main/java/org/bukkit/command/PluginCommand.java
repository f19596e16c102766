/* Stand-in for the Minecraft server's API: a command a plugin declares in plugin.yml, run through
 * the executor the plugin sets. The plugin.yml settings used: aliases (a list or one name), usage
 * (sent when the executor returns false, "<command>" replaced by the label), permission and
 * permission-message (checked before the executor runs). */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin plugin;
    private final String usage;
    private final String permission;
    private final String permissionMessage;
    private CommandExecutor executor;

    /** Built from the command's entry in plugin.yml. */
    public PluginCommand(String name, Plugin plugin, Map<String, Object> settings) {
        super(name, aliases(settings.get("aliases")));
        this.plugin = plugin;
        this.usage = text(settings.get("usage"));
        this.permission = text(settings.get("permission"));
        this.permissionMessage = text(settings.get("permission-message"));
    }

    private static List<String> aliases(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof Collection<?> c) for (Object o : c) out.add(String.valueOf(o).trim());
        else if (v != null) out.add(String.valueOf(v).trim());
        return out;
    }

    private static String text(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Runs the command for sender: false when the plugin is off, has no executor, or the executor said false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || executor == null) return false;
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage
                    : "You may not use /" + label + " (it needs " + permission + ").");
            return true;
        }
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "/" + label + " " + String.join(" ", args) + " failed", e);
            sender.sendMessage("/" + label + " failed with an error; see the server log.");
            return true;
        }
        if (!ok && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
