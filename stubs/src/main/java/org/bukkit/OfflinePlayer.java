/* Stand-in for the Minecraft server's API: a player known by UUID, online or not. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** The online player, or null when offline. */
    Player getPlayer();
}
