/* Stand-in for the Minecraft server's API: a dead player is about to respawn; handlers may
 * choose where. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location location) {
        if (location == null) throw new IllegalArgumentException("respawn location is null");
        respawnLocation = location;
    }
}
