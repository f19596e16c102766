/* Stand-in for the Minecraft server's API: the kinds of entity, with the numbers the stand-in world uses. */
package org.bukkit.entity;

/**
 * Each kind knows the class that {@code World.spawnEntity} makes for it, whether it is alive,
 * whether spawnEntity can make it, and (for living kinds) its base maximum health and attack
 * damage (0 damage: the kind has no attack-damage attribute).
 */
public enum EntityType {
    ZOMBIE(Ageable.class, 20, 3),
    HUSK(Ageable.class, 20, 3),
    DROWNED(Ageable.class, 20, 3),
    ZOMBIE_VILLAGER(Ageable.class, 20, 3),
    SKELETON(Mob.class, 20, 2),
    STRAY(Mob.class, 20, 2),
    BOGGED(Mob.class, 16, 2),
    WITHER_SKELETON(Mob.class, 20, 4),
    SPIDER(Mob.class, 16, 2),
    CAVE_SPIDER(Mob.class, 12, 2),
    CREEPER(Mob.class, 20, 0),
    WITCH(Mob.class, 26, 0),
    PILLAGER(Mob.class, 24, 5),
    VINDICATOR(Mob.class, 24, 5),
    EVOKER(Mob.class, 24, 0),
    RAVAGER(Mob.class, 100, 12),
    VEX(Mob.class, 14, 4),
    PIGLIN(PiglinAbstract.class, 16, 5),
    PIGLIN_BRUTE(PiglinAbstract.class, 50, 7),
    HOGLIN(Hoglin.class, 40, 6),
    ZOGLIN(Ageable.class, 40, 6),
    ZOMBIFIED_PIGLIN(PigZombie.class, 20, 5),
    MAGMA_CUBE(Mob.class, 16, 6),
    BLAZE(Mob.class, 20, 6),
    GHAST(Mob.class, 10, 0),
    WARDEN(Warden.class, 500, 30),
    SLIME(Mob.class, 16, 4),
    ENDERMAN(Mob.class, 40, 7),
    PHANTOM(Mob.class, 20, 2),
    GUARDIAN(Mob.class, 30, 6),
    ELDER_GUARDIAN(Mob.class, 80, 8),
    SILVERFISH(Mob.class, 8, 1),
    ENDERMITE(Mob.class, 8, 2),
    VILLAGER(Ageable.class, 20, 0),
    /** Players join; they are never spawned. */
    PLAYER(Player.class, false, 20, 1),
    ARROW(AbstractArrow.class, true, 0, 0),
    TRIDENT(Trident.class, true, 0, 0),
    FIREWORK_ROCKET(Firework.class, true, 0, 0),
    /** A dropped item: made by dropItemNaturally, which needs the item. */
    ITEM(Item.class, false, 0, 0);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;
    private final double maxHealth;
    private final double attackDamage;

    EntityType(Class<? extends Entity> entityClass, double maxHealth, double attackDamage) {
        this(entityClass, true, maxHealth, attackDamage);
    }

    EntityType(Class<? extends Entity> entityClass, boolean spawnable, double maxHealth, double attackDamage) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
    }

    /** The class of entity that this kind is. */
    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /** Living kinds: mobs and players. */
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(entityClass); }

    /** Whether {@code World.spawnEntity} can make it. */
    public boolean isSpawnable() { return spawnable; }

    /** Base maximum health of a living kind; 0 for the others. */
    public double getMaxHealth() { return maxHealth; }

    /** Base attack damage; 0 when the kind has no attack-damage attribute. */
    public double getAttackDamage() { return attackDamage; }
}
