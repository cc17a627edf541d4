// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.texture.stitcher.IconCoordinate;
import net.minecraft.core.block.Block;

/** A piston head; faceTextureOverride replaces the face icon while set. */
public class BlockModelPistonHead<T extends Block<?>> extends BlockModel<T> {
    public IconCoordinate faceTextureOverride;

    public BlockModelPistonHead(T block) {
        super(block);
    }

    @Override
    public boolean render(Tessellator tessellator, int x, int y, int z) {
        IconCoordinate previous = renderBlocks.overrideBlockTexture;
        if (this.faceTextureOverride != null) {
            renderBlocks.overrideBlockTexture = this.faceTextureOverride;
        }
        try {
            return renderBlocks.renderCube(tessellator, this.block, x, y, z, 0.0, 0.75, 0.0, 1.0, 1.0, 1.0, this.block.color);
        } finally {
            renderBlocks.overrideBlockTexture = previous;
        }
    }
}
