/* Stand-in for the Minecraft server's API: a living entity has died; what it drops and the
 * experience it leaves may still be changed. */
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private int droppedExp;

    /** The drops list is copied; the event's own list is the one handlers change. */
    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops == null ? new ArrayList<>() : new ArrayList<>(drops);
        this.droppedExp = droppedExp;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** The items that will drop; changing this list changes the drops. */
    public List<ItemStack> getDrops() {
        return drops;
    }

    public void setDroppedExp(int exp) {
        droppedExp = exp;
    }
}
