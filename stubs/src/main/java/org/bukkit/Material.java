// Stand-in for the server's Material: only the materials the plug-in, the flat world and the recipe name.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false), WATER(false), LAVA(false), SOUL_FIRE(false),
    STONE(true), GRASS_BLOCK(true), DIRT(true), OBSIDIAN(true), CRYING_OBSIDIAN(true),
    STONE_BRICKS(true), MOSSY_STONE_BRICKS(true), CRACKED_STONE_BRICKS(true), CHISELED_STONE_BRICKS(true),
    MOSSY_COBBLESTONE(true), POLISHED_ANDESITE(true), IRON_BARS(true), END_STONE_BRICKS(true),
    AMETHYST_BLOCK(true), SMOOTH_STONE(true), GLOWSTONE(true), NETHERRACK(true), PACKED_ICE(true),
    MAGMA_BLOCK(true), ENCHANTING_TABLE(true), LIGHTNING_ROD(true), SOUL_LANTERN(true),
    BLACK_STAINED_GLASS_PANE(true), PURPLE_STAINED_GLASS_PANE(true),
    ARROW(false), BOW(false), ECHO_SHARD(false), ENDER_EYE(false), FEATHER(false), FIRE_CHARGE(false),
    GLASS_BOTTLE(false), GLISTERING_MELON_SLICE(false), GRAY_DYE(false), IRON_INGOT(false),
    IRON_SWORD(false), NETHER_STAR(false), PHANTOM_MEMBRANE(false), RABBIT_FOOT(false), SHIELD(false),
    SUGAR(false), WITHER_ROSE(false), BLAZE_POWDER(false), DIAMOND(false), GOLD_INGOT(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * Gives block data for any constant, items such as ARROW included, where the server's Material
     * throws for a material that is not a block.
     */
    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
