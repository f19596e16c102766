/* Stand-in for the Minecraft server's API: a task handed to the scheduler, which can be cancelled. */
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
