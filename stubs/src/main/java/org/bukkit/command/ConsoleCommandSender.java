/* Stand-in for the Minecraft server's API: the server console as a command sender. It holds every
 * permission; what it is sent is printed through the given sink as "[console] chat: <text>", one
 * line each, colour codes stripped. */
package org.bukkit.command;

import java.util.function.Consumer;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {

    private final Consumer<String> out;

    public ConsoleCommandSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(String.valueOf(message)).split("\n", -1)) out.accept("[console] chat: " + line);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return true;
    }
}
