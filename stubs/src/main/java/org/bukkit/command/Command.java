/* Stand-in for the Minecraft server's API: a command by name, with the other names (aliases) it
 * answers to. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
