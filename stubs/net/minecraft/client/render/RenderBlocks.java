// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.texture.stitcher.IconCoordinate;
import net.minecraft.core.block.Block;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.WorldSource;
import net.minecraft.core.world.chunk.Chunk;

/** Writes block faces to a tessellator: plain coloured faces, shaded by side and by light. */
public class RenderBlocks {
    private static final float[] SIDE_SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};
    private static final int[][] SIDE_OFFSET = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    public WorldSource blockAccess;
    public IconCoordinate overrideBlockTexture;
    public boolean flipTexture;
    public boolean renderAllFaces;
    public int renderBitMask;
    public boolean useInventoryTint;
    public int uvRotateEast;
    public int uvRotateWest;
    public int uvRotateSouth;
    public int uvRotateNorth;
    public int uvRotateTop;
    public int uvRotateBottom;
    public boolean enableAO;
    public int field_22352_G;
    public boolean overbright;

    public RenderBlocks() {
    }

    public RenderBlocks(WorldSource blockAccess) {
        this.blockAccess = blockAccess;
    }

    /**
     * Faces are coloured from block.color with fixed 0 to 1 texture coordinates, unlike the game,
     * which takes each face's texture from the block's icon. In this stub, overrideBlockTexture,
     * flipTexture, the uvRotate fields and enableAO are never read, so faces get no texture
     * rotation and no ambient-occlusion smoothing.
     */
    public boolean renderStandardBlock(Tessellator tessellator, Block<?> block, int x, int y, int z) {
        return this.renderCube(tessellator, block, x, y, z, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, block.color);
    }

    /** Whether the given side (0 down, 1 up, 2 north, 3 south, 4 west, 5 east) of a block should be drawn. */
    public boolean shouldSideBeRendered(Block<?> block, int x, int y, int z, int side) {
        if (this.renderAllFaces || this.blockAccess == null) {
            return true;
        }
        int[] offset = SIDE_OFFSET[side];
        int nx = x + offset[0];
        int ny = y + offset[1];
        int nz = z + offset[2];
        if (this.blockAccess.isBlockOpaqueCube(nx, ny, nz)) {
            return false;
        }
        Block<?> neighbour = this.blockAccess.getBlock(nx, ny, nz);
        return neighbour != block || block.isSolidRender();
    }

    private void setFaceColour(Tessellator tessellator, int x, int y, int z, int side, int rgb, float alpha) {
        int[] offset = SIDE_OFFSET[side];
        int nx = x + offset[0];
        int ny = y + offset[1];
        int nz = z + offset[2];
        float brightness = 1.0F;
        if (this.blockAccess != null) {
            int sky = this.blockAccess.getSavedLightValue(LightLayer.Sky, nx, ny, nz);
            int light = this.blockAccess.getSavedLightValue(LightLayer.Block, nx, ny, nz);
            if (sky > 0 || light > 0) {
                Chunk.isLit = true;
            }
            if (LightmapHelper.isLightmapEnabled()) {
                tessellator.setLightmapCoord(this.blockAccess.getLightmapCoord(nx, ny, nz, 0));
            } else if (!this.overbright) {
                brightness = this.blockAccess.getBrightness(nx, ny, nz, 0);
            }
        }
        float shade = brightness * SIDE_SHADE[side];
        float red = ((rgb >> 16) & 255) / 255.0F * shade;
        float green = ((rgb >> 8) & 255) / 255.0F * shade;
        float blue = (rgb & 255) / 255.0F * shade;
        tessellator.setColorRGBA((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** Draws the visible faces of a box inside the block space; returns whether any face was drawn. */
    public boolean renderCube(Tessellator tessellator, Block<?> block, int x, int y, int z,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int rgb) {
        return this.renderCube(tessellator, block, x, y, z, minX, minY, minZ, maxX, maxY, maxZ, rgb, 1.0F);
    }

    public boolean renderCube(Tessellator tessellator, Block<?> block, int x, int y, int z,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int rgb, float alpha) {
        double x0 = x + minX;
        double y0 = y + minY;
        double z0 = z + minZ;
        double x1 = x + maxX;
        double y1 = y + maxY;
        double z1 = z + maxZ;
        boolean drawn = false;
        if (this.shouldSideBeRendered(block, x, y, z, 0)) {
            this.setFaceColour(tessellator, x, y, z, 0, rgb, alpha);
            tessellator.addVertexWithUV(x0, y0, z1, 0.0, 1.0);
            tessellator.addVertexWithUV(x0, y0, z0, 0.0, 0.0);
            tessellator.addVertexWithUV(x1, y0, z0, 1.0, 0.0);
            tessellator.addVertexWithUV(x1, y0, z1, 1.0, 1.0);
            drawn = true;
        }
        if (this.shouldSideBeRendered(block, x, y, z, 1)) {
            this.setFaceColour(tessellator, x, y, z, 1, rgb, alpha);
            tessellator.addVertexWithUV(x1, y1, z1, 1.0, 1.0);
            tessellator.addVertexWithUV(x1, y1, z0, 1.0, 0.0);
            tessellator.addVertexWithUV(x0, y1, z0, 0.0, 0.0);
            tessellator.addVertexWithUV(x0, y1, z1, 0.0, 1.0);
            drawn = true;
        }
        if (this.shouldSideBeRendered(block, x, y, z, 2)) {
            this.setFaceColour(tessellator, x, y, z, 2, rgb, alpha);
            tessellator.addVertexWithUV(x0, y1, z0, 1.0, 0.0);
            tessellator.addVertexWithUV(x1, y1, z0, 0.0, 0.0);
            tessellator.addVertexWithUV(x1, y0, z0, 0.0, 1.0);
            tessellator.addVertexWithUV(x0, y0, z0, 1.0, 1.0);
            drawn = true;
        }
        if (this.shouldSideBeRendered(block, x, y, z, 3)) {
            this.setFaceColour(tessellator, x, y, z, 3, rgb, alpha);
            tessellator.addVertexWithUV(x0, y1, z1, 0.0, 0.0);
            tessellator.addVertexWithUV(x0, y0, z1, 0.0, 1.0);
            tessellator.addVertexWithUV(x1, y0, z1, 1.0, 1.0);
            tessellator.addVertexWithUV(x1, y1, z1, 1.0, 0.0);
            drawn = true;
        }
        if (this.shouldSideBeRendered(block, x, y, z, 4)) {
            this.setFaceColour(tessellator, x, y, z, 4, rgb, alpha);
            tessellator.addVertexWithUV(x0, y1, z1, 1.0, 0.0);
            tessellator.addVertexWithUV(x0, y1, z0, 0.0, 0.0);
            tessellator.addVertexWithUV(x0, y0, z0, 0.0, 1.0);
            tessellator.addVertexWithUV(x0, y0, z1, 1.0, 1.0);
            drawn = true;
        }
        if (this.shouldSideBeRendered(block, x, y, z, 5)) {
            this.setFaceColour(tessellator, x, y, z, 5, rgb, alpha);
            tessellator.addVertexWithUV(x1, y0, z1, 0.0, 1.0);
            tessellator.addVertexWithUV(x1, y0, z0, 1.0, 1.0);
            tessellator.addVertexWithUV(x1, y1, z0, 1.0, 0.0);
            tessellator.addVertexWithUV(x1, y1, z1, 0.0, 0.0);
            drawn = true;
        }
        return drawn;
    }

    /** Two crossed upright quads (plants). */
    public boolean renderCrossedSquares(Tessellator tessellator, Block<?> block, int x, int y, int z) {
        this.setFaceColour(tessellator, x, y - 1, z, 1, block.color, 1.0F);
        double x0 = x + 0.15;
        double x1 = x + 0.85;
        double z0 = z + 0.15;
        double z1 = z + 0.85;
        double y0 = y;
        double y1 = y + 0.9;
        tessellator.addVertexWithUV(x0, y1, z0, 0.0, 0.0);
        tessellator.addVertexWithUV(x0, y0, z0, 0.0, 1.0);
        tessellator.addVertexWithUV(x1, y0, z1, 1.0, 1.0);
        tessellator.addVertexWithUV(x1, y1, z1, 1.0, 0.0);
        tessellator.addVertexWithUV(x1, y1, z1, 0.0, 0.0);
        tessellator.addVertexWithUV(x1, y0, z1, 0.0, 1.0);
        tessellator.addVertexWithUV(x0, y0, z0, 1.0, 1.0);
        tessellator.addVertexWithUV(x0, y1, z0, 1.0, 0.0);
        tessellator.addVertexWithUV(x0, y1, z1, 0.0, 0.0);
        tessellator.addVertexWithUV(x0, y0, z1, 0.0, 1.0);
        tessellator.addVertexWithUV(x1, y0, z0, 1.0, 1.0);
        tessellator.addVertexWithUV(x1, y1, z0, 1.0, 0.0);
        tessellator.addVertexWithUV(x1, y1, z0, 0.0, 0.0);
        tessellator.addVertexWithUV(x1, y0, z0, 0.0, 1.0);
        tessellator.addVertexWithUV(x0, y0, z1, 1.0, 1.0);
        tessellator.addVertexWithUV(x0, y1, z1, 1.0, 0.0);
        return true;
    }

    /** A liquid block: a slightly lowered, translucent box whose faces touching the same liquid are skipped. */
    public boolean renderFluid(Tessellator tessellator, Block<?> block, int x, int y, int z) {
        // The top is fixed at 7/8 of a block, or full when the same liquid lies above. The game
        // instead slopes the surface from the flow levels of the neighbouring liquid.
        boolean liquidAbove = this.blockAccess != null && this.blockAccess.getBlock(x, y + 1, z) == block;
        double top = liquidAbove ? 1.0 : 0.875;
        return this.renderCube(tessellator, block, x, y, z, 0.0, 0.0, 0.0, 1.0, top, 1.0, block.color, 0.7F);
    }
}
