/* Stand-in for the Minecraft server's API: a boss bar style. */
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_10
}
