// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;

/** Leaves: with fancy graphics every face is drawn. */
public class BlockModelLeaves<T extends Block<?>> extends BlockModelStandard<T> {
    private static boolean fancyGraphics = true;

    public BlockModelLeaves(T block) {
        super(block);
    }

    public static void setGraphicsLevel(boolean fancy) {
        fancyGraphics = fancy;
    }

    @Override
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        boolean previous = renderBlocks.renderAllFaces;
        renderBlocks.renderAllFaces = previous || fancyGraphics;
        try {
            return renderBlocks.renderStandardBlock(tessellator, this.block, x, y, z);
        } finally {
            renderBlocks.renderAllFaces = previous;
        }
    }
}
