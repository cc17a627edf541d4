// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.TileEntityRenderDispatcher;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.entity.EntityRendererItem;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.phys.AABB;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.ChunkCache;

/**
 * One 16x16x16 piece of the terrain mesh. Owns display lists lists+0 (solid), lists+1
 * (translucent) and lists+2 (its bounding box). Geometry is kept relative to (xRender, yRender,
 * zRender), the corner of the 512-block group the renderer lies in.
 */
public class ChunkRenderer {
    public static final int RENDER_GROUP_SHIFT = 9;
    public static int chunksUpdated;

    protected World world;
    protected final int lists;
    public int sizeX;
    public int sizeY;
    public int sizeZ;
    public int posX;
    public int posY;
    public int posZ;
    public int xRenderOffs;
    public int yRenderOffs;
    public int zRenderOffs;
    public int xRender;
    public int yRender;
    public int zRender;
    public double xm;
    public double ym;
    public double zm;
    public boolean dirty;
    public boolean visible = true;
    public boolean occlusionVisible = true;
    public boolean occlusionQuerying;
    public int occlusionId;
    public int id;
    public boolean[] empty = new boolean[] {true, true};
    protected List<TileEntity> renderableBlockEntities = new ArrayList<>();
    protected List<TileEntity> globalRenderableBlockEntities;
    protected boolean skyLit;
    protected boolean compiled;
    protected int updates;

    public ChunkRenderer(World world, List<TileEntity> globalRenderableTileEntities, int x, int y, int z, int size, int lists) {
        this.world = world;
        this.globalRenderableBlockEntities = globalRenderableTileEntities;
        this.sizeX = size;
        this.sizeY = size;
        this.sizeZ = size;
        this.lists = lists;
        this.posX = -999;
        this.setPos(x, y, z);
    }

    /** Moves the renderer; its mesh is dropped and its bounding box list compiled again. */
    public void setPos(int x, int y, int z) {
        if (x != this.posX || y != this.posY || z != this.posZ) {
            this.reset();
            this.posX = x;
            this.posY = y;
            this.posZ = z;
            this.xm = x + this.sizeX / 2.0;
            this.ym = y + this.sizeY / 2.0;
            this.zm = z + this.sizeZ / 2.0;
            this.xRender = (x >> RENDER_GROUP_SHIFT) << RENDER_GROUP_SHIFT;
            this.yRender = 0;
            this.zRender = (z >> RENDER_GROUP_SHIFT) << RENDER_GROUP_SHIFT;
            this.xRenderOffs = x - this.xRender;
            this.yRenderOffs = y - this.yRender;
            this.zRenderOffs = z - this.zRender;
            float margin = 6.0F;
            GL11.glNewList(this.lists + 2, 4864);
            EntityRendererItem.renderFlatAABB(AABB.getTemporaryBB(
                    this.xRenderOffs - margin, this.yRenderOffs - margin, this.zRenderOffs - margin,
                    this.xRenderOffs + this.sizeX + margin, this.yRenderOffs + this.sizeY + margin, this.zRenderOffs + this.sizeZ + margin));
            GL11.glEndList();
            this.setDirty();
        }
    }

    /** Forgets the compiled mesh. */
    protected void reset() {
        this.empty[0] = true;
        this.empty[1] = true;
        this.compiled = false;
        if (this.globalRenderableBlockEntities != null && !this.renderableBlockEntities.isEmpty()) {
            this.globalRenderableBlockEntities.removeAll(this.renderableBlockEntities);
        }
        this.renderableBlockEntities.clear();
    }

    /** Marks the mesh as out of date and tells RenderGlobal (which queues it) first. */
    public void setDirty() {
        if (!this.dirty) {
            Minecraft minecraft = Minecraft.getMinecraft();
            RenderGlobal renderGlobal = minecraft == null ? null : minecraft.renderGlobal;
            if (renderGlobal != null) {
                renderGlobal.markDirty(this);
            }
        }
        this.dirty = true;
    }

    /** Compiles both passes into display lists. The caller clears dirty afterwards. */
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
        this.empty[0] = true;
        this.empty[1] = true;
        Chunk.isLit = false;
        ChunkCache cache = new ChunkCache(this.world, minX - 1, minY - 1, minZ - 1, maxX + 1, maxY + 1, maxZ + 1);
        RenderBlocks renderBlocks = new RenderBlocks(cache);
        BlockModel.setRenderBlocks(renderBlocks);
        BlockModelDispatcher dispatcher = BlockModelDispatcher.getInstance();
        Tessellator tessellator = Tessellator.instance;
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
                        Block<?> block = Blocks.blocksList[blockId];
                        BlockModel<?> model = dispatcher.getDispatch(block);
                        if (model.renderLayer() != pass) {
                            continue;
                        }
                        if (!started) {
                            started = true;
                            GL11.glNewList(this.lists + pass, GL11.GL_COMPILE);
                            tessellator.startDrawingQuads();
                            tessellator.setTranslation(-this.xRender, -this.yRender, -this.zRender);
                        }
                        rendered |= model.render(tessellator, x, y, z);
                    }
                }
            }
            if (started) {
                tessellator.draw();
                tessellator.setTranslation(0.0, 0.0, 0.0);
                GL11.glEndList();
                this.empty[pass] = !rendered;
            }
        }
        this.syncGlobalTileEntities(previousTileEntities);
        this.skyLit = Chunk.isLit;
        this.compiled = true;
    }

    protected void syncGlobalTileEntities(Set<TileEntity> previous) {
        if (this.globalRenderableBlockEntities == null) {
            return;
        }
        Set<TileEntity> added = new HashSet<>(this.renderableBlockEntities);
        added.removeAll(previous);
        this.globalRenderableBlockEntities.addAll(added);
        previous.removeAll(this.renderableBlockEntities);
        this.globalRenderableBlockEntities.removeAll(previous);
    }

    /** Draws the bounding box list. */
    public void renderBB() {
        GL11.glCallList(this.lists + 2);
    }

    public void delete() {
        this.reset();
        this.visible = false;
    }

    public boolean isEmpty() {
        return this.empty[0] && this.empty[1];
    }

    public boolean isCompiled() {
        return this.compiled;
    }

    /** The display list of a pass, or -1 when the pass has nothing to draw. */
    public int getList(int pass) {
        return this.empty[pass] ? -1 : this.lists + pass;
    }

    /** Updates visible from the frustum. */
    public void cull(CameraFrustum frustum, float partialTick) {
        this.visible = frustum.isBoxInFrustum(this.posX, this.posY, this.posZ,
                this.posX + this.sizeX, this.posY + this.sizeY, this.posZ + this.sizeZ, partialTick);
    }

    public float distanceToCameraSquared(ICamera camera) {
        double dx = camera.getX() - this.xm;
        double dy = camera.getY() - this.ym;
        double dz = camera.getZ() - this.zm;
        return (float) (dx * dx + dy * dy + dz * dz);
    }
}
