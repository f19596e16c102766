/* Stand-in for the Minecraft server's API: the entity attributes the plugin reads and scales. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH, ATTACK_DAMAGE
}
