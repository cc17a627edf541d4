// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.TileEntityRenderDispatcher;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.ChunkCache;

/** A chunk renderer whose mesh lives in its region's vertex buffers instead of display lists. */
public class ChunkRendererMultiDraw extends ChunkRenderer {
    public final TerrainRendererMultiDraw terrainRenderer;
    /** The uploaded range of each pass, or null. */
    public final VertexBuffer.Entry[] entries = new VertexBuffer.Entry[2];
    /** The render list each entry lives in. */
    public final RenderList[] entryLists = new RenderList[2];

    public ChunkRendererMultiDraw(TerrainRendererMultiDraw terrainRenderer, World world, List<TileEntity> globalRenderableTileEntities,
            int x, int y, int z, int size, int lists) {
        super(world, globalRenderableTileEntities, x, y, z, size, lists);
        this.terrainRenderer = terrainRenderer;
    }

    /** Drops the uploaded mesh (called when the renderer moves). */
    @Override
    protected void reset() {
        super.reset();
        if (this.terrainRenderer != null) {
            this.terrainRenderer.chunkDeleted(this);
        }
    }

    /** Builds both passes and hands them to the terrain renderer. The caller clears dirty afterwards. */
    @Override
    public void rebuild() {
        if (!this.dirty) {
            return;
        }
        ++chunksUpdated;
        ++this.updates;
        int minX = this.posX;
        int minY = this.posY;
        int minZ = this.posZ;
        int maxX = minX + this.sizeX;
        int maxY = minY + this.sizeY;
        int maxZ = minZ + this.sizeZ;
        Set<TileEntity> previousTileEntities = new HashSet<>(this.renderableBlockEntities);
        this.renderableBlockEntities.clear();
        this.terrainRenderer.chunkDeleted(this);
        Chunk.isLit = false;
        ChunkCache cache = new ChunkCache(this.world, minX - 1, minY - 1, minZ - 1, maxX + 1, maxY + 1, maxZ + 1);
        RenderBlocks renderBlocks = new RenderBlocks(cache);
        BlockModel.setRenderBlocks(renderBlocks);
        BlockModelDispatcher dispatcher = BlockModelDispatcher.getInstance();
        TessellatorStandard tessellator = (TessellatorStandard) Tessellator.instance;
        RenderRegion region = this.terrainRenderer.getRenderRegionAtBlockPos(this.posX, this.posZ);
        for (int pass = 0; pass < 2; ++pass) {
            boolean started = false;
            boolean rendered = false;
            for (int y = minY; y < maxY; ++y) {
                for (int z = minZ; z < maxZ; ++z) {
                    for (int x = minX; x < maxX; ++x) {
                        int blockId = cache.getBlockId(x, y, z);
                        if (blockId <= 0) {
                            continue;
                        }
                        if (pass == 0 && Blocks.isEntityTile[blockId]) {
                            TileEntity tileEntity = cache.getTileEntity(x, y, z);
                            if (tileEntity != null && TileEntityRenderDispatcher.instance.hasRenderer(tileEntity)) {
                                this.renderableBlockEntities.add(tileEntity);
                            }
                        }
                        BlockModel<?> model = dispatcher.getDispatch(Blocks.blocksList[blockId]);
                        if (model.renderLayer() != pass) {
                            continue;
                        }
                        if (!started) {
                            started = true;
                            tessellator.startDrawingQuads();
                            tessellator.setTranslation(-(region.posX << RenderRegion.SHIFT), 0.0, -(region.posZ << RenderRegion.SHIFT));
                        }
                        rendered |= model.render(tessellator, x, y, z);
                    }
                }
            }
            if (started) {
                if (rendered) {
                    this.terrainRenderer.chunkRendered(this, tessellator, pass);
                    this.empty[pass] = false;
                }
                tessellator.reset();
                tessellator.setTranslation(0.0, 0.0, 0.0);
            }
        }
        this.syncGlobalTileEntities(previousTileEntities);
        this.skyLit = Chunk.isLit;
        this.compiled = true;
    }

    @Override
    public void cull(CameraFrustum frustum, float partialTick) {
        boolean wasVisible = this.visible;
        super.cull(frustum, partialTick);
        if (wasVisible != this.visible && this.terrainRenderer != null) {
            this.terrainRenderer.chunkVisibilityChanged(this);
        }
    }
}
