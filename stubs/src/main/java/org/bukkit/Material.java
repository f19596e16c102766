/* Stand-in for the Minecraft server's API: the kinds of blocks and items the plugin and the
 * stand-in world use, with whether each is a block, an item, solid, and how far it stacks. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    // air and liquids: blocks of the world that no one can hold
    AIR(Form.AIR), CAVE_AIR(Form.AIR), VOID_AIR(Form.AIR),
    WATER(Form.LIQUID), LAVA(Form.LIQUID),

    // solid blocks
    STONE(Form.BLOCK), GRASS_BLOCK(Form.BLOCK), DIRT(Form.BLOCK), BEDROCK(Form.BLOCK),
    SAND(Form.BLOCK), GRAVEL(Form.BLOCK), LODESTONE(Form.BLOCK), OAK_LOG(Form.BLOCK),
    OAK_PLANKS(Form.BLOCK), COBBLESTONE(Form.BLOCK), GLASS(Form.BLOCK), CHEST(Form.BLOCK),
    DIAMOND_BLOCK(Form.BLOCK), GOLD_BLOCK(Form.BLOCK), IRON_BLOCK(Form.BLOCK),
    EMERALD_BLOCK(Form.BLOCK), TNT(Form.BLOCK), OBSIDIAN(Form.BLOCK), CRYING_OBSIDIAN(Form.BLOCK),
    BELL(Form.BLOCK),
    TORCH(Form.THIN_BLOCK),

    // shulker boxes: blocks that keep an inventory, one to a stack
    SHULKER_BOX(Form.BOX), WHITE_SHULKER_BOX(Form.BOX), ORANGE_SHULKER_BOX(Form.BOX),
    MAGENTA_SHULKER_BOX(Form.BOX), LIGHT_BLUE_SHULKER_BOX(Form.BOX), YELLOW_SHULKER_BOX(Form.BOX),
    LIME_SHULKER_BOX(Form.BOX), PINK_SHULKER_BOX(Form.BOX), GRAY_SHULKER_BOX(Form.BOX),
    LIGHT_GRAY_SHULKER_BOX(Form.BOX), CYAN_SHULKER_BOX(Form.BOX), PURPLE_SHULKER_BOX(Form.BOX),
    BLUE_SHULKER_BOX(Form.BOX), BROWN_SHULKER_BOX(Form.BOX), GREEN_SHULKER_BOX(Form.BOX),
    RED_SHULKER_BOX(Form.BOX), BLACK_SHULKER_BOX(Form.BOX),

    // tools and weapons
    WOODEN_SWORD(Form.GEAR), WOODEN_AXE(Form.GEAR), WOODEN_PICKAXE(Form.GEAR),
    WOODEN_SHOVEL(Form.GEAR), WOODEN_HOE(Form.GEAR),
    STONE_SWORD(Form.GEAR), STONE_AXE(Form.GEAR), STONE_PICKAXE(Form.GEAR),
    STONE_SHOVEL(Form.GEAR), STONE_HOE(Form.GEAR),
    IRON_SWORD(Form.GEAR), IRON_AXE(Form.GEAR), IRON_PICKAXE(Form.GEAR),
    IRON_SHOVEL(Form.GEAR), IRON_HOE(Form.GEAR),
    GOLDEN_SWORD(Form.GEAR), GOLDEN_AXE(Form.GEAR), GOLDEN_PICKAXE(Form.GEAR),
    GOLDEN_SHOVEL(Form.GEAR), GOLDEN_HOE(Form.GEAR),
    DIAMOND_SWORD(Form.GEAR), DIAMOND_AXE(Form.GEAR), DIAMOND_PICKAXE(Form.GEAR),
    DIAMOND_SHOVEL(Form.GEAR), DIAMOND_HOE(Form.GEAR),
    NETHERITE_SWORD(Form.GEAR), NETHERITE_AXE(Form.GEAR), NETHERITE_PICKAXE(Form.GEAR),
    NETHERITE_SHOVEL(Form.GEAR), NETHERITE_HOE(Form.GEAR),
    BOW(Form.GEAR), CROSSBOW(Form.GEAR), TRIDENT(Form.GEAR), MACE(Form.GEAR), SHIELD(Form.GEAR),

    // armour
    DIAMOND_HELMET(Form.GEAR), DIAMOND_CHESTPLATE(Form.GEAR), DIAMOND_LEGGINGS(Form.GEAR),
    DIAMOND_BOOTS(Form.GEAR),
    IRON_HELMET(Form.GEAR), IRON_CHESTPLATE(Form.GEAR), IRON_LEGGINGS(Form.GEAR),
    IRON_BOOTS(Form.GEAR),
    NETHERITE_HELMET(Form.GEAR), NETHERITE_CHESTPLATE(Form.GEAR), NETHERITE_LEGGINGS(Form.GEAR),
    NETHERITE_BOOTS(Form.GEAR),
    TURTLE_HELMET(Form.GEAR), TOTEM_OF_UNDYING(Form.GEAR),

    // items that stack to 16
    ENDER_PEARL(Form.ITEM16), WRITTEN_BOOK(Form.ITEM16),

    // everything else stacks to 64
    ARROW(Form.ITEM), SPECTRAL_ARROW(Form.ITEM), DIAMOND(Form.ITEM), EMERALD(Form.ITEM),
    GOLD_INGOT(Form.ITEM), IRON_INGOT(Form.ITEM), NETHERITE_INGOT(Form.ITEM),
    NETHERITE_SCRAP(Form.ITEM), GOLDEN_APPLE(Form.ITEM), ENCHANTED_GOLDEN_APPLE(Form.ITEM),
    COOKED_BEEF(Form.ITEM), BREAD(Form.ITEM), EXPERIENCE_BOTTLE(Form.ITEM),
    FIREWORK_ROCKET(Form.ITEM), NAME_TAG(Form.ITEM), NETHER_STAR(Form.ITEM), BLAZE_ROD(Form.ITEM),
    PRISMARINE_SHARD(Form.ITEM), HEART_OF_THE_SEA(Form.ITEM), NAUTILUS_SHELL(Form.ITEM),
    ECHO_SHARD(Form.ITEM), SPIDER_EYE(Form.ITEM), STRING(Form.ITEM), GUNPOWDER(Form.ITEM),
    BONE(Form.ITEM), ROTTEN_FLESH(Form.ITEM), PHANTOM_MEMBRANE(Form.ITEM), GOLD_NUGGET(Form.ITEM),
    QUARTZ(Form.ITEM), GHAST_TEAR(Form.ITEM), MAGMA_CREAM(Form.ITEM);

    /** What a material is, which decides the answers below. */
    private enum Form {
        AIR(true, false, false, 0), LIQUID(true, false, false, 0),
        BLOCK(true, true, true, 64), THIN_BLOCK(true, true, false, 64), BOX(true, true, true, 1),
        GEAR(false, true, false, 1), ITEM16(false, true, false, 16), ITEM(false, true, false, 64);

        final boolean block, item, solid;
        final int stack;

        Form(boolean block, boolean item, boolean solid, int stack) {
            this.block = block;
            this.item = item;
            this.solid = solid;
            this.stack = stack;
        }
    }

    private final Form form;

    Material(Form form) {
        this.form = form;
    }

    /** True for what can stand in the world as a block (air and liquids included). */
    public boolean isBlock() {
        return form.block;
    }

    /** True for what a player can hold in an inventory. */
    public boolean isItem() {
        return form.item;
    }

    /** True for blocks one can stand on; air, liquids and torches are not. */
    public boolean isSolid() {
        return form.solid;
    }

    /** How many fit in one inventory slot; 0 for what cannot be held. */
    public int getMaxStackSize() {
        return form.stack;
    }

    /** The material by name, ignoring case and an optional "minecraft:" prefix; null if none. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        n = n.replace(' ', '_').replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
