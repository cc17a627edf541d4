// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;

/** A full cube. */
public class BlockModelStandard<T extends Block<?>> extends BlockModel<T> {
    public BlockModelStandard(T block) {
        super(block);
    }

    @Override
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        return renderBlocks.renderStandardBlock(tessellator, this.block, x, y, z);
    }
}
