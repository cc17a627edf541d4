// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.block;

import net.minecraft.core.block.material.Material;

/** The block registry: ids up to 2^14. */
public class Blocks {
    public static final int MAX_ID = 16384;
    public static Block<?>[] blocksList = new Block<?>[MAX_ID];
    public static boolean[] isEntityTile = new boolean[MAX_ID];

    public static final Block<?> STONE = register(new Block<Object>("stone", 1, Material.stone, 0x7F7F7F, true, true));
    public static final Block<?> GRASS = register(new Block<Object>("grass", 2, Material.grass, 0x5FA03A, true, true));
    public static final Block<?> DIRT = register(new Block<Object>("dirt", 3, Material.dirt, 0x8B5E3C, true, true));
    public static final Block<?> WATER = register(new Block<Object>("water", 9, Material.water, 0x2F5FD0, false, false));
    public static final Block<?> SAND = register(new Block<Object>("sand", 12, Material.sand, 0xDBD3A0, true, true));
    public static final Block<?> LOG = register(new Block<Object>("log", 17, Material.wood, 0x6B5232, true, true));
    public static final Block<?> LEAVES = register(new Block<Object>("leaves", 18, Material.leaves, 0x3C8C2C, false, true));
    public static final Block<?> TALLGRASS = register(new Block<Object>("tallgrass", 31, Material.plant, 0x6AB04A, false, false));

    private Blocks() {
    }

    private static Block<?> register(Block<?> block) {
        // Overwrites an id that is already taken without complaint, unlike the game, which throws
        // when an id is in use.
        blocksList[block.id] = block;
        return block;
    }

    public static Block<?> getBlock(int id) {
        return id <= 0 || id >= MAX_ID ? null : blocksList[id];
    }
}
