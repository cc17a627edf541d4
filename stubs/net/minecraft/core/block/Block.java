// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.block;

import net.minecraft.core.block.material.Material;

/** A block kind. The type parameter is the block's logic type (unused by the stand-in). */
public class Block<T> {
    public final int id;
    public final String key;
    public final Material material;
    /** Plain colour (0xRRGGBB) used by the stand-in's untextured block models. */
    public final int color;
    public boolean isLitInteriorSurface;
    public T logic;
    private final boolean solidRender;
    private final boolean cubeShaped;

    public Block(String key, int id, Material material, int color, boolean solidRender, boolean cubeShaped) {
        this.key = key;
        this.id = id;
        this.material = material;
        this.color = color;
        this.solidRender = solidRender;
        this.cubeShaped = cubeShaped;
    }

    public Material getMaterial() {
        return this.material;
    }

    public boolean isSolidRender() {
        return this.solidRender;
    }

    public boolean isCubeShaped() {
        return this.cubeShaped;
    }

    @Override
    public String toString() {
        return "Block{" + this.key + "#" + this.id + "}";
    }
}
