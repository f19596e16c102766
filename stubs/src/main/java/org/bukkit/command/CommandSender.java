/* Stand-in for the Minecraft server's API: whoever runs a command - a player or the console. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    /** True only when the permission was given explicitly, not by default. */
    boolean isPermissionSet(String permission);
}
