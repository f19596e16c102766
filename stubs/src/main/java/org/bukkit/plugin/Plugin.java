/* Stand-in for the Minecraft server's API: what the server and other plugins see of a plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    /** Its plugin.yml, or null for a plugin that has none. */
    PluginDescriptionFile getDescription();
}
