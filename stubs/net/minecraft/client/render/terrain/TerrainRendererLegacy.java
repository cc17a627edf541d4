// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.util.List;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.Minecraft;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

/** Chunk meshes in display lists, drawn through RenderGlobal.sortAndRender. */
public class TerrainRendererLegacy extends TerrainRenderer {
    public TerrainRendererLegacy(Minecraft minecraft) {
        super(minecraft);
    }

    @Override
    public void renderSolidTerrain(float partialTick) {
        if (this.mc.renderGlobal == null || this.mc.activeCamera == null) {
            return;
        }
        this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 0, partialTick);
    }

    @Override
    public void renderTranslucentTerrain(float partialTick) {
        if (this.mc.renderGlobal == null || this.mc.activeCamera == null) {
            return;
        }
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        this.mc.renderGlobal.sortAndRender(this.mc.activeCamera, 1, partialTick);
        GL11.glDisable(GL11.GL_BLEND);
    }

    @Override
    public ChunkRenderer createChunkRenderer(World world, List<TileEntity> globalRenderableTileEntities,
            int x, int y, int z, int size, int listBase) {
        return new ChunkRenderer(world, globalRenderableTileEntities, x, y, z, size, listBase);
    }
}
