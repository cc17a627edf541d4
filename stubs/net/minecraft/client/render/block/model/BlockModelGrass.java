// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;

/** A cube with a grass top; with the overlay on, the sides are dirt with a grass edge. */
public class BlockModelGrass<T extends Block<?>> extends BlockModelStandard<T> {
    public static boolean useOverlay = true;

    public BlockModelGrass(T block) {
        super(block);
    }

    @Override
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        if (!useOverlay) {
            return renderBlocks.renderStandardBlock(tessellator, this.block, x, y, z);
        }
        boolean drawn = renderBlocks.renderCube(tessellator, this.block, x, y, z, 0.0, 0.0, 0.0, 1.0, 0.8125, 1.0, Blocks.DIRT.color);
        useOverlay = false;
        try {
            drawn |= renderBlocks.renderCube(tessellator, this.block, x, y, z, 0.0, 0.8125, 0.0, 1.0, 1.0, 1.0, this.block.color);
        } finally {
            useOverlay = true;
        }
        return drawn;
    }
}
