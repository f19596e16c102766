/* Stand-in for the Minecraft server's API: the root of a configuration tree kept in memory, with an
 * optional second configuration whose values stand in for paths this one lacks. */
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {

    private ConfigurationSection defaults;

    public MemoryConfiguration() {
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }
}
