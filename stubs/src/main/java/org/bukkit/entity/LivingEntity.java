/* Stand-in for the Minecraft server's API: an entity with health (mobs and players). */
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * Health is kept between 0 and the MAX_HEALTH attribute's value; reaching 0 kills it. A dead mob
 * leaves its world at once (isValid false, isDead true); a dead player stays online until
 * {@link Player#respawn}.
 */
public class LivingEntity extends Entity implements Projectile.Shooter {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health;
    private Player killer;
    private boolean removeWhenFarAway = true;

    public LivingEntity(EntityType type, Location at) {
        this(type, at, UUID.randomUUID());
    }

    protected LivingEntity(EntityType type, Location at, UUID uuid) {
        super(type, at, uuid);
        double max = type.getMaxHealth() > 0 ? type.getMaxHealth() : 20.0;
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, max));
        if (type.getAttackDamage() > 0) {
            attributes.put(Attribute.ATTACK_DAMAGE, new AttributeInstance(Attribute.ATTACK_DAMAGE, type.getAttackDamage()));
        }
        health = max;
    }

    /** The attribute, or null when this kind has none of it. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    private double max() {
        AttributeInstance i = attributes.get(Attribute.MAX_HEALTH);
        return i == null ? 20.0 : Math.max(0, i.getValue());
    }

    /** Current health, never above the maximum (lowering the maximum lowers it too). */
    public double getHealth() {
        return Math.min(health, max());
    }

    /** Sets health, clamped to 0..max; 0 kills it. */
    public void setHealth(double value) {
        if (Double.isNaN(value)) throw new IllegalArgumentException("health is not a number");
        if (isDead()) return;
        health = Math.max(0, Math.min(max(), value));
        if (health <= 0) die();
    }

    /** Takes this much damage; it dies when health reaches 0. */
    public void damage(double amount) {
        if (amount <= 0 || isDead()) return;
        setHealth(getHealth() - amount);
    }

    /**
     * Takes this much damage from an entity. A player (or a projectile a player shot) becomes the
     * killer when the blow is lethal.
     */
    public void damage(double amount, Entity source) {
        if (amount <= 0 || isDead()) return;
        Entity by = source;
        if (by instanceof Projectile && ((Projectile) by).getShooter() instanceof Entity) {
            by = (Entity) ((Projectile) by).getShooter();
        }
        if (by instanceof Player && amount >= getHealth()) killer = (Player) by;
        damage(amount);
    }

    /** Host side: it dies now (health 0). A mob leaves its world; a player stays until respawn. */
    public void die() {
        if (isDead()) return;
        health = 0;
        setDead(true);
        if (!(this instanceof Player) && getWorld() != null) getWorld().removeEntity(this);
    }

    /** The player who killed it, or null. */
    public Player getKiller() { return killer; }

    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    /** Host side, for a respawning player: full health and alive again. */
    protected void revive() {
        health = max();
        killer = null;
        setDead(false);
    }
}
