/* Stand-in for the Minecraft server's API: thrown when configuration text cannot be read, carrying
 * the YAML parser's message. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
