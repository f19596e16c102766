/* Stand-in for the Minecraft server's API: the base of every event the server fires through
 * PluginManager.callEvent. It carries nothing itself; each concrete event adds its own fields. */
package org.bukkit.event;

public abstract class Event {

    protected Event() {
    }
}
