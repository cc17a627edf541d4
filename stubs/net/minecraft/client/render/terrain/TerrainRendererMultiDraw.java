// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.world.World;

/** Chunk meshes in per-region vertex buffers, drawn with one multi-draw call per region and pass. */
public class TerrainRendererMultiDraw extends TerrainRenderer {
    private final Map<Long, RenderRegion> regions = new ConcurrentHashMap<>();
    private double gridX = -9999.0;
    private double gridY = -9999.0;
    private double gridZ = -9999.0;

    public TerrainRendererMultiDraw(Minecraft minecraft) {
        super(minecraft);
    }

    private static long key(int regionX, int regionZ) {
        return ((long) regionX << 32) ^ (regionZ & 0xffffffffL);
    }

    public RenderRegion getRenderRegionAtBlockPos(int x, int z) {
        int regionX = x >> RenderRegion.SHIFT;
        int regionZ = z >> RenderRegion.SHIFT;
        return this.regions.computeIfAbsent(key(regionX, regionZ), k -> new RenderRegion(regionX, regionZ));
    }

    /** Takes the tessellator's data, as freshly tessellated (drawing is true), as the renderer's mesh for a pass. */
    public void chunkRendered(ChunkRendererMultiDraw renderer, Tessellator tessellator, int pass) {
        TessellatorStandard standard = (TessellatorStandard) tessellator;
        if (!standard.drawing) {
            return;
        }
        standard.drawing = false;
        if (renderer.entries[pass] != null) {
            renderer.entryLists[pass].remove(renderer.entries[pass]);
            renderer.entries[pass] = null;
            renderer.entryLists[pass] = null;
        }
        RenderList list = this.getRenderRegionAtBlockPos(renderer.posX, renderer.posZ).getRenderList(pass);
        VertexBuffer.Entry entry = list.add(standard.data);
        if (entry != null) {
            renderer.entries[pass] = entry;
            renderer.entryLists[pass] = list;
            if (!renderer.visible) {
                list.setVisible(entry, false);
            }
        }
    }

    /** Removes the renderer's meshes. */
    public void chunkDeleted(ChunkRendererMultiDraw renderer) {
        // With its meshes gone the renderer is empty until a new mesh is committed.
        renderer.empty[0] = true;
        renderer.empty[1] = true;
        if (renderer.entries == null) {
            return;
        }
        for (int pass = 0; pass < renderer.entries.length; ++pass) {
            if (renderer.entries[pass] != null) {
                renderer.entryLists[pass].remove(renderer.entries[pass]);
                renderer.entries[pass] = null;
                renderer.entryLists[pass] = null;
            }
        }
    }

    /** Shows or hides the renderer's meshes to match renderer.visible. */
    public void chunkVisibilityChanged(ChunkRendererMultiDraw renderer) {
        if (renderer.entries == null) {
            return;
        }
        for (int pass = 0; pass < renderer.entries.length; ++pass) {
            if (renderer.entries[pass] != null) {
                renderer.entryLists[pass].setVisible(renderer.entries[pass], renderer.visible);
            }
        }
    }

    @Override
    public void renderSolidTerrain(float partialTick) {
        this.followCamera(partialTick);
        this.renderPass(0, partialTick);
    }

    /**
     * Nothing calls RenderGlobal.sortAndRender on this path, so the renderer grid is moved here: once
     * the camera is more than 4 blocks from where the grid was last placed, as sortAndRender does.
     */
    private void followCamera(float partialTick) {
        ICamera camera = this.mc.activeCamera;
        if (camera == null || this.mc.renderGlobal == null) {
            return;
        }
        double x = camera.getX(partialTick);
        double y = camera.getY(partialTick);
        double z = camera.getZ(partialTick);
        double dx = x - this.gridX;
        double dy = y - this.gridY;
        double dz = z - this.gridZ;
        if (dx * dx + dy * dy + dz * dz > 16.0) {
            this.gridX = x;
            this.gridY = y;
            this.gridZ = z;
            this.mc.renderGlobal.markRenderersForNewPosition(MathHelper.floor(x), MathHelper.floor(y), MathHelper.floor(z));
        }
    }

    @Override
    public void renderTranslucentTerrain(float partialTick) {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        this.renderPass(1, partialTick);
        GL11.glDisable(GL11.GL_BLEND);
    }

    private void renderPass(int pass, float partialTick) {
        ICamera camera = this.mc.activeCamera;
        if (camera == null) {
            return;
        }
        double cameraX = camera.getX(partialTick);
        double cameraY = camera.getY(partialTick);
        double cameraZ = camera.getZ(partialTick);
        for (RenderRegion region : this.regions.values()) {
            RenderList list = region.renderLists[pass];
            if (list == null || list.isEmpty()) {
                continue;
            }
            GL11.glPushMatrix();
            GL11.glTranslated((region.posX << RenderRegion.SHIFT) - cameraX, -cameraY, (region.posZ << RenderRegion.SHIFT) - cameraZ);
            VertexConfig config = list.getVertexConfig();
            config.enableVBO(list.vertexBuffer.getVbo());
            list.draw();
            config.disable();
            GL11.glPopMatrix();
        }
    }

    @Override
    public ChunkRenderer createChunkRenderer(World world, List<TileEntity> globalRenderableTileEntities,
            int x, int y, int z, int size, int listBase) {
        return new ChunkRendererMultiDraw(this, world, globalRenderableTileEntities, x, y, z, size, listBase);
    }

    @Override
    public void delete() {
        for (RenderRegion region : this.regions.values()) {
            region.delete();
        }
        this.regions.clear();
    }
}
