/* Stand-in for the Minecraft server's API: a warden, which holds anger per entity. */
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/** Anger runs from 0 to 150; at 80 or more against a living entity the warden goes after it. */
public class Warden extends Mob {
    private final Map<UUID, Integer> anger = new LinkedHashMap<>();

    public Warden(EntityType type, Location at) {
        super(type, at);
    }

    public void setAnger(Entity entity, int value) {
        if (entity == null) throw new IllegalArgumentException("anger needs an entity");
        int a = Math.max(0, Math.min(150, value));
        if (a == 0) anger.remove(entity.getUniqueId());
        else anger.put(entity.getUniqueId(), a);
        if (a >= 80 && entity instanceof LivingEntity && getTarget() == null) setTarget((LivingEntity) entity);
    }
}
