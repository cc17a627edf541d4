/*
 * Reusable workspace for meshing a chunk: one RenderBlocks, one standard tessellator and a
 * growable int array for translucent candidates. open resets the thread-local AABB and Vec3 pools,
 * points RenderBlocks at the given world, returns its texture, rotation, face and lighting fields
 * to fixed values, and clears the tessellator's drawing flag and translation. It then pushes
 * RenderBlocks into BlockRenderContext, and the caller must close the returned scope. The fields
 * are unsynchronized, so one instance serves one build at a time.
 */
package com.example.chandlersoptimizations.client.terrain;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.world.WorldSource;

final class MultiDrawMeshBuildContext {
    private static final int INITIAL_TESSELLATOR_BUFFER_SIZE = 2_097_152;

    private final RenderBlocks renderBlocks = new RenderBlocks();
    private final TessellatorStandard tessellator = new TessellatorStandard(INITIAL_TESSELLATOR_BUFFER_SIZE);
    private int[] translucentCandidates = new int[4096];

    BlockRenderContext.Scope open(WorldSource blockAccess) {
        ThreadLocalAabbPool.reset();
        ThreadLocalVec3Pool.reset();
        this.renderBlocks.blockAccess = blockAccess;
        this.renderBlocks.overrideBlockTexture = null;
        this.renderBlocks.flipTexture = false;
        this.renderBlocks.renderAllFaces = false;
        this.renderBlocks.renderBitMask = 0;
        this.renderBlocks.useInventoryTint = true;
        this.renderBlocks.uvRotateEast = 0;
        this.renderBlocks.uvRotateWest = 0;
        this.renderBlocks.uvRotateSouth = 0;
        this.renderBlocks.uvRotateNorth = 0;
        this.renderBlocks.uvRotateTop = 0;
        this.renderBlocks.uvRotateBottom = 0;
        this.renderBlocks.enableAO = false;
        this.renderBlocks.field_22352_G = 1;
        this.renderBlocks.overbright = false;
        // Clearing drawing and the translation keeps state left by an earlier build out of this
        // one.
        this.tessellator.drawing = false;
        this.tessellator.setTranslation(0.0D, 0.0D, 0.0D);
        return BlockRenderContext.push(this.renderBlocks);
    }

    TessellatorStandard tessellator() {
        return this.tessellator;
    }

    RenderBlocks renderBlocks() {
        return this.renderBlocks;
    }

    /**
     * Grows only and never clears, so slots the caller doesn't write hold stale values. With
     * length 4096, a request for 5000 makes a new 5000-slot array, and a later request for 100
     * gets that same array.
     */
    int[] translucentCandidates(int requiredCapacity) {
        if (this.translucentCandidates.length < requiredCapacity) {
            this.translucentCandidates = new int[requiredCapacity];
        }
        return this.translucentCandidates;
    }
}
