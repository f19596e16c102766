/* Stand-in for the Minecraft server's API: an object that saves itself into configuration as a map.
 * On save the map gets a "==" entry with the class name; on load the class's public static
 * deserialize(Map<String, Object>) builds the object again. */
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
