// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;

/** How a block kind is drawn. Models draw through the shared {@link #renderBlocks}. */
public abstract class BlockModel<T extends Block<?>> {
    public static RenderBlocks renderBlocks = new RenderBlocks();

    public final T block;

    protected BlockModel(T block) {
        this.block = block;
    }

    public static void setRenderBlocks(RenderBlocks newRenderBlocks) {
        renderBlocks = newRenderBlocks;
    }

    /** Draws the block at a position; returns whether anything was drawn. */
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        return renderBlocks.renderStandardBlock(tessellator, this.block, x, y, z);
    }

    /** Whether the block also has an overbright (full-brightness) part drawn in a second pass. */
    public boolean hasOverbright() {
        return false;
    }

    /** 0: solid pass, 1: translucent pass; other values are not drawn. */
    public int renderLayer() {
        return 0;
    }
}
