/* Stand-in for the Minecraft server's API: marks a class whose @EventHandler methods
 * PluginManager.registerEvents picks up. */
package org.bukkit.event;

public interface Listener {
}
