// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;

/** A piston base; headless draws it without the head part (as when extended). */
public class BlockModelPiston<T extends Block<?>> extends BlockModelStandard<T> {
    public boolean headless;

    public BlockModelPiston(T block) {
        super(block);
    }

    public boolean renderHeadless(Tessellator tessellator, int x, int y, int z) {
        this.headless = true;
        try {
            return this.render(tessellator, x, y, z);
        } finally {
            this.headless = false;
        }
    }

    @Override
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        double top = this.headless ? 0.75 : 1.0;
        return renderBlocks.renderCube(tessellator, this.block, x, y, z, 0.0, 0.0, 0.0, 1.0, top, 1.0, this.block.color);
    }
}
