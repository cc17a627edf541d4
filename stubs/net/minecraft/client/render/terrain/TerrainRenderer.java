// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

/** Draws the world's terrain; the two kinds differ in how chunk meshes are kept on the GPU. */
public abstract class TerrainRenderer {
    protected final Minecraft mc;

    protected TerrainRenderer(Minecraft minecraft) {
        this.mc = minecraft;
    }

    public abstract void renderSolidTerrain(float partialTick);

    public abstract void renderTranslucentTerrain(float partialTick);

    public abstract ChunkRenderer createChunkRenderer(World world, List<TileEntity> globalRenderableTileEntities,
            int x, int y, int z, int size, int listBase);

    /** Frees GL resources when the renderer is replaced. */
    public void delete() {
    }
}
