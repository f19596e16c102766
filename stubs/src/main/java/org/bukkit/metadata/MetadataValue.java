/* Stand-in for the Minecraft server's API: a value another plugin attached to an entity. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    boolean asBoolean();

    int asInt();

    double asDouble();

    String asString();

    Plugin getOwningPlugin();
}
