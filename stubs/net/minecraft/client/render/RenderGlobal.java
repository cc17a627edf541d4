// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.world.LevelListener;

/**
 * Keeps the grid of chunk renderers around the camera, queues dirty ones for rebuilding and
 * draws the legacy (display list) terrain. The grid holds renderChunksWide x renderChunksTall x
 * renderChunksDeep renderers at chunkRenderers[(z * tall + y) * wide + x]; renderer n owns display
 * lists glRenderListBase + 3n .. + 3n + 2.
 */
public class RenderGlobal implements LevelListener {
    public static final int DISPLAY_LIST_GROUPS = 64;
    public static final int MAX_UPDATES_PER_FRAME = 4;

    public List<TileEntity> tileEntities = new ArrayList<>();
    private WorldClient worldObj;
    private ChunkRenderer[] sortedChunkRenderers;
    private ChunkRenderer[] chunkRenderers;
    private int renderChunksWide;
    private int renderChunksTall;
    private int renderChunksDeep;
    private int glRenderListBase;
    private int glRenderListCount;
    private final Minecraft mc;
    /**
     * Never set in this stub, so occlusion culling stays off and the occlusion-query buffer is
     * never filled. The game turns it on when advanced OpenGL is enabled and the driver supports
     * occlusion queries.
     */
    private boolean occlusionEnabled;
    private IntBuffer glOcclusionQueryBase;
    private int minBlockX;
    private int minBlockY;
    private int minBlockZ;
    private int maxBlockX;
    private int maxBlockY;
    private int maxBlockZ;
    private Integer renderDistance = -1;
    private int renderEntitiesStartupCounter = 2;
    private int renderersLoaded;
    private int renderersBeingClipped;
    private int renderersBeingOccluded;
    private int renderersBeingRendered;
    private int renderersSkippingRenderPass;
    private int frustumCheckOffset;
    private final List<ChunkRenderer> glRenderLists = new ArrayList<>();
    private final DisplayList[] allDisplayLists = new DisplayList[DISPLAY_LIST_GROUPS];
    public final List<ChunkRenderer> chunkRenderersToUpdate = new ArrayList<>();
    private double prevSortX = -9999.0;
    private double prevSortY = -9999.0;
    private double prevSortZ = -9999.0;
    private boolean repositioning;
    private int starGLCallList;

    public RenderGlobal(Minecraft minecraft) {
        this.mc = minecraft;
        for (int i = 0; i < this.allDisplayLists.length; ++i) {
            this.allDisplayLists[i] = new DisplayList();
        }
        this.starGLCallList = GLAllocation.generateDisplayLists(1);
        this.updateStars();
    }

    /** Compiles the (empty) star list. */
    public void updateStars() {
        GL11.glNewList(this.starGLCallList, GL11.GL_COMPILE);
        GL11.glEndList();
    }

    public void deleteRenderListBase() {
        if (this.glRenderListBase != 0) {
            GLAllocation.deleteDisplayLists(this.glRenderListBase, this.glRenderListCount);
            this.glRenderListBase = 0;
            this.glRenderListCount = 0;
        }
    }

    /** Switches to another world (or none) and rebuilds the renderer grid. */
    public void changeWorld(WorldClient world) {
        if (this.worldObj != null) {
            this.worldObj.removeListener(this);
        }
        this.prevSortX = -9999.0;
        this.prevSortY = -9999.0;
        this.prevSortZ = -9999.0;
        this.worldObj = world;
        if (world != null) {
            world.addListener(this);
            this.loadRenderers();
        }
    }

    /** Creates the renderer grid for the current render distance. */
    public void loadRenderers() {
        if (this.worldObj == null) {
            return;
        }
        this.renderDistance = this.mc.gameSettings.renderDistance.value;
        if (this.chunkRenderers != null) {
            for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                chunkRenderer.delete();
            }
        }
        int diameter = this.renderDistance * 2 + 1;
        this.renderChunksWide = diameter;
        this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
        this.renderChunksDeep = diameter;
        int count = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
        this.chunkRenderers = new ChunkRenderer[count];
        this.sortedChunkRenderers = new ChunkRenderer[count];
        this.deleteRenderListBase();
        this.glRenderListBase = GLAllocation.generateDisplayLists(count * 3);
        this.glRenderListCount = count * 3;
        if (this.occlusionEnabled) {
            this.glOcclusionQueryBase = GLAllocation.createDirectIntBuffer(count);
        }
        this.minBlockX = 0;
        this.minBlockY = 0;
        this.minBlockZ = 0;
        this.maxBlockX = this.renderChunksWide * 16;
        this.maxBlockY = this.renderChunksTall * 16;
        this.maxBlockZ = this.renderChunksDeep * 16;
        for (ChunkRenderer chunkRenderer : this.chunkRenderersToUpdate) {
            chunkRenderer.dirty = false;
        }
        this.chunkRenderersToUpdate.clear();
        this.tileEntities.clear();
        int n = 0;
        for (int x = 0; x < this.renderChunksWide; ++x) {
            for (int y = 0; y < this.renderChunksTall; ++y) {
                for (int z = 0; z < this.renderChunksDeep; ++z) {
                    int index = (z * this.renderChunksTall + y) * this.renderChunksWide + x;
                    ChunkRenderer renderer = this.mc.terrainRenderer.createChunkRenderer(this.worldObj, this.tileEntities,
                            x * 16, y * 16, z * 16, 16, this.glRenderListBase + index * 3);
                    renderer.id = n++;
                    if (this.occlusionEnabled) {
                        renderer.occlusionId = this.glOcclusionQueryBase.get(index);
                    }
                    this.chunkRenderers[index] = renderer;
                    this.sortedChunkRenderers[index] = renderer;
                }
            }
        }
        if (this.mc.activeCamera != null) {
            this.markRenderersForNewPosition(
                    MathHelper.floor(this.mc.activeCamera.getX()),
                    MathHelper.floor(this.mc.activeCamera.getY()),
                    MathHelper.floor(this.mc.activeCamera.getZ()));
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(this.mc.activeCamera));
        }
        this.prevSortX = -9999.0;
        this.renderEntitiesStartupCounter = 2;
    }

    /**
     * Moves every renderer to the slot of the wrapped grid around the camera. Along X a renderer
     * with index i goes to base - floorDiv(base + halfSpan - (cameraX - 8), span) * span, with
     * base = i * 16 and span = wide * 16 (the same along Z); Y is yIndex * 16.
     */
    public void markRenderersForNewPosition(int x, int y, int z) {
        if (this.chunkRenderers == null) {
            return;
        }
        int adjustedX = x - 8;
        int adjustedZ = z - 8;
        int spanX = this.renderChunksWide * 16;
        int spanZ = this.renderChunksDeep * 16;
        this.minBlockX = Integer.MAX_VALUE;
        this.minBlockY = Integer.MAX_VALUE;
        this.minBlockZ = Integer.MAX_VALUE;
        this.maxBlockX = Integer.MIN_VALUE;
        this.maxBlockY = Integer.MIN_VALUE;
        this.maxBlockZ = Integer.MIN_VALUE;
        this.repositioning = true;
        try {
            for (int xIndex = 0; xIndex < this.renderChunksWide; ++xIndex) {
                int baseX = xIndex * 16;
                int targetX = baseX - Math.floorDiv(baseX + spanX / 2 - adjustedX, spanX) * spanX;
                this.minBlockX = Math.min(this.minBlockX, targetX);
                this.maxBlockX = Math.max(this.maxBlockX, targetX);
                for (int zIndex = 0; zIndex < this.renderChunksDeep; ++zIndex) {
                    int baseZ = zIndex * 16;
                    int targetZ = baseZ - Math.floorDiv(baseZ + spanZ / 2 - adjustedZ, spanZ) * spanZ;
                    this.minBlockZ = Math.min(this.minBlockZ, targetZ);
                    this.maxBlockZ = Math.max(this.maxBlockZ, targetZ);
                    for (int yIndex = 0; yIndex < this.renderChunksTall; ++yIndex) {
                        int targetY = yIndex * 16;
                        this.minBlockY = Math.min(this.minBlockY, targetY);
                        this.maxBlockY = Math.max(this.maxBlockY, targetY);
                        ChunkRenderer renderer = this.chunkRenderers[(zIndex * this.renderChunksTall + yIndex) * this.renderChunksWide + xIndex];
                        boolean wasDirty = renderer.dirty;
                        renderer.setPos(targetX, targetY, targetZ);
                        if (!wasDirty && renderer.dirty) {
                            this.chunkRenderersToUpdate.add(renderer);
                        }
                    }
                }
            }
        } finally {
            this.repositioning = false;
        }
    }

    /** Queues a renderer that is about to become dirty (it is not dirty yet). */
    public void markDirty(ChunkRenderer renderer) {
        if (this.repositioning || renderer.dirty) {
            return;
        }
        this.chunkRenderersToUpdate.add(renderer);
    }

    /** Rebuilds the most urgent queued renderers; returns true when the queue is empty. */
    public boolean updateRenderers(ICamera camera) {
        if (this.chunkRenderersToUpdate.isEmpty()) {
            return true;
        }
        this.chunkRenderersToUpdate.sort(new ChunkRendererComparator(camera));
        int built = 0;
        while (built < MAX_UPDATES_PER_FRAME && !this.chunkRenderersToUpdate.isEmpty()) {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.remove(0);
            if (!renderer.dirty) {
                continue;
            }
            renderer.rebuild();
            renderer.dirty = false;
            ++built;
        }
        return this.chunkRenderersToUpdate.isEmpty();
    }

    /** Updates each renderer's visibility from the frustum. */
    public void clipRenderersByFrustum(CameraFrustum frustum, float partialTick) {
        if (this.chunkRenderers == null) {
            return;
        }
        for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
            if (!chunkRenderer.isEmpty() || chunkRenderer.dirty) {
                chunkRenderer.cull(frustum, partialTick);
            }
        }
    }

    /**
     * Draws one terrain pass. Moves the grid when the camera has moved far enough, re-sorts the
     * renderers and queues dirty ones that are not yet queued.
     */
    public int sortAndRender(ICamera camera, int renderPass, double partialTick) {
        if (this.chunkRenderers == null || this.chunkRenderers.length == 0) {
            return 0;
        }
        if (renderPass == 0) {
            this.renderersLoaded = 0;
            this.renderersBeingClipped = 0;
            this.renderersBeingOccluded = 0;
            this.renderersBeingRendered = 0;
            this.renderersSkippingRenderPass = 0;
        }
        for (int i = 0; i < 10; ++i) {
            this.frustumCheckOffset = (this.frustumCheckOffset + 1) % this.chunkRenderers.length;
            ChunkRenderer renderer = this.chunkRenderers[this.frustumCheckOffset];
            if (renderer.dirty && !this.chunkRenderersToUpdate.contains(renderer)) {
                this.chunkRenderersToUpdate.add(renderer);
            }
        }
        double cameraX = camera.getX((float) partialTick);
        double cameraY = camera.getY((float) partialTick);
        double cameraZ = camera.getZ((float) partialTick);
        double dx = cameraX - this.prevSortX;
        double dy = cameraY - this.prevSortY;
        double dz = cameraZ - this.prevSortZ;
        if (dx * dx + dy * dy + dz * dz > 16.0) {
            this.prevSortX = cameraX;
            this.prevSortY = cameraY;
            this.prevSortZ = cameraZ;
            this.markRenderersForNewPosition(MathHelper.floor(cameraX), MathHelper.floor(cameraY), MathHelper.floor(cameraZ));
            Arrays.sort(this.sortedChunkRenderers, new CameraSorter(camera));
        }
        return this.renderSortedRenderers(0, this.sortedChunkRenderers.length, renderPass, partialTick);
    }

    /** Draws the non-empty visible renderers in [min, max) of the sorted array for a pass; returns how many. */
    private int renderSortedRenderers(int min, int max, int renderPass, double partialTick) {
        this.glRenderLists.clear();
        int added = 0;
        for (int i = min; i < max; ++i) {
            ChunkRenderer renderer = this.sortedChunkRenderers[i];
            if (renderPass == 0) {
                ++this.renderersLoaded;
                if (renderer.empty[renderPass]) {
                    ++this.renderersSkippingRenderPass;
                } else if (!renderer.visible) {
                    ++this.renderersBeingClipped;
                } else if (this.occlusionEnabled && !renderer.occlusionVisible) {
                    ++this.renderersBeingOccluded;
                } else {
                    ++this.renderersBeingRendered;
                }
            }
            if (!renderer.empty[renderPass] && renderer.visible && (!this.occlusionEnabled || renderer.occlusionVisible)
                    && renderer.getList(renderPass) >= 0) {
                this.glRenderLists.add(renderer);
                ++added;
            }
        }
        ICamera camera = this.mc.activeCamera;
        double cameraX = camera.getX((float) partialTick);
        double cameraY = camera.getY((float) partialTick);
        double cameraZ = camera.getZ((float) partialTick);
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.clear();
        }
        int activeDisplayLists = 0;
        for (ChunkRenderer renderer : this.glRenderLists) {
            int index = -1;
            for (int i = 0; i < activeDisplayLists; ++i) {
                if (this.allDisplayLists[i].isSetToPos(renderer.xRender, renderer.yRender, renderer.zRender)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                if (activeDisplayLists >= this.allDisplayLists.length) {
                    this.callAllDisplayLists(renderPass, partialTick);
                    for (DisplayList displayList : this.allDisplayLists) {
                        displayList.clear();
                    }
                    activeDisplayLists = 0;
                }
                index = activeDisplayLists++;
                this.allDisplayLists[index].setToPos(renderer.xRender, renderer.yRender, renderer.zRender, cameraX, cameraY, cameraZ);
            }
            this.allDisplayLists[index].addCallToList(renderer.getList(renderPass));
        }
        boolean fog = this.mc.gameSettings.fog.value;
        if (!fog) {
            GL11.glDisable(GL11.GL_FOG);
        }
        this.callAllDisplayLists(renderPass, partialTick);
        if (!fog) {
            GL11.glEnable(GL11.GL_FOG);
        }
        return added;
    }

    public void callAllDisplayLists(int renderPass, double partialTick) {
        for (DisplayList displayList : this.allDisplayLists) {
            displayList.call();
        }
    }

    /** Marks the renderers covering the block and its neighbours dirty. */
    @Override
    public void blockChanged(int x, int y, int z) {
        this.markBlocksForUpdate(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    public void markBlocksForUpdate(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (this.chunkRenderers == null) {
            return;
        }
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; ++chunkX) {
            for (int chunkY = Math.max(0, minY >> 4); chunkY <= Math.min(this.renderChunksTall - 1, maxY >> 4); ++chunkY) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; ++chunkZ) {
                    int index = (Math.floorMod(chunkZ, this.renderChunksDeep) * this.renderChunksTall + chunkY) * this.renderChunksWide
                            + Math.floorMod(chunkX, this.renderChunksWide);
                    ChunkRenderer renderer = this.chunkRenderers[index];
                    if (renderer.posX == chunkX << 4 && renderer.posY == chunkY << 4 && renderer.posZ == chunkZ << 4) {
                        renderer.setDirty();
                    }
                }
            }
        }
    }

    /** Sky colour (the stand-in has no sky geometry). */
    public void drawSky(float partialTick) {
        GL11.glCallList(this.starGLCallList);
    }

    /** Block entities and entities (none are drawn by the stand-in). */
    public void renderEntities(ICamera camera, float partialTick) {
        if (this.renderEntitiesStartupCounter > 0) {
            --this.renderEntitiesStartupCounter;
        }
    }

    /** Clouds (none in the stand-in). */
    public void renderClouds(float partialTick) {
    }
}
