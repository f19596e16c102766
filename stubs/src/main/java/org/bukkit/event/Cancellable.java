/* Stand-in for the Minecraft server's API: an event a listener can cancel; the code that fired it
 * reads isCancelled afterwards, and handlers with ignoreCancelled skip it once cancelled. */
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
