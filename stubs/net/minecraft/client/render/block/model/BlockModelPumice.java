// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;

/** A cube with a glowing (overbright) part; lavaFlag is set while that part is drawn. */
public class BlockModelPumice<T extends Block<?>> extends BlockModelStandard<T> {
    public boolean lavaFlag;

    public BlockModelPumice(T block) {
        super(block);
    }

    @Override
    public boolean hasOverbright() {
        return true;
    }

    @Override
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        if (renderBlocks.overbright) {
            this.lavaFlag = true;
            try {
                return renderBlocks.renderCube(tessellator, this.block, x, y, z, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 0xFF6020);
            } finally {
                this.lavaFlag = false;
            }
        }
        return renderBlocks.renderStandardBlock(tessellator, this.block, x, y, z);
    }
}
