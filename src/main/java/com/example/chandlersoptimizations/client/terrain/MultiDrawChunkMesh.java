/*
 * Holds the result of meshing one chunk: solid and translucent vertex data, whether each pass drew
 * any block, the block entities to render, and a sky-lit flag. When it is built from staging
 * buffer leases, the data fields hold each lease's vertexData and the mesh keeps the leases until
 * releaseStagingBuffers returns them. A mesh built directly from VertexData holds no leases, so
 * releasing it does nothing. The public fields are final; only the two lease references change,
 * and only to null.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.List;

import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.core.block.entity.TileEntity;

public final class MultiDrawChunkMesh {
    public final VertexData solidData;
    public final VertexData translucentData;
    public final boolean hasRenderedSolidBlock;
    public final boolean hasRenderedTranslucentBlock;
    public final List<TileEntity> renderableBlockEntities;
    public final boolean skyLit;
    /**
     * Set only through the package-private constructor and cleared on release.
     */
    private MultiDrawStagingBufferPool.Lease solidStagingBuffer;
    private MultiDrawStagingBufferPool.Lease translucentStagingBuffer;

    public MultiDrawChunkMesh(
            VertexData solidData,
            VertexData translucentData,
            boolean hasRenderedSolidBlock,
            boolean hasRenderedTranslucentBlock,
            List<TileEntity> renderableBlockEntities,
            boolean skyLit
    ) {
        this(solidData, translucentData, hasRenderedSolidBlock, hasRenderedTranslucentBlock,
                renderableBlockEntities, skyLit, null, null);
    }

    /**
     * Path for pooled buffers: each data field comes from its lease's vertexData, or is null when
     * that lease is null, so a mesh may carry only one layer.
     */
    MultiDrawChunkMesh(
            MultiDrawStagingBufferPool.Lease solidStagingBuffer,
            MultiDrawStagingBufferPool.Lease translucentStagingBuffer,
            boolean hasRenderedSolidBlock,
            boolean hasRenderedTranslucentBlock,
            List<TileEntity> renderableBlockEntities,
            boolean skyLit
    ) {
        this(solidStagingBuffer == null ? null : solidStagingBuffer.vertexData(),
                translucentStagingBuffer == null ? null : translucentStagingBuffer.vertexData(),
                hasRenderedSolidBlock, hasRenderedTranslucentBlock, renderableBlockEntities, skyLit,
                solidStagingBuffer, translucentStagingBuffer);
    }

    private MultiDrawChunkMesh(
            VertexData solidData,
            VertexData translucentData,
            boolean hasRenderedSolidBlock,
            boolean hasRenderedTranslucentBlock,
            List<TileEntity> renderableBlockEntities,
            boolean skyLit,
            MultiDrawStagingBufferPool.Lease solidStagingBuffer,
            MultiDrawStagingBufferPool.Lease translucentStagingBuffer
    ) {
        this.solidData = solidData;
        this.translucentData = translucentData;
        this.hasRenderedSolidBlock = hasRenderedSolidBlock;
        this.hasRenderedTranslucentBlock = hasRenderedTranslucentBlock;
        this.renderableBlockEntities = renderableBlockEntities;
        this.skyLit = skyLit;
        this.solidStagingBuffer = solidStagingBuffer;
        this.translucentStagingBuffer = translucentStagingBuffer;
    }

    /**
     * Being synchronized, and nulling each lease after release, means repeated or concurrent calls
     * release each lease at most once. solidData and translucentData are not cleared here.
     */
    public synchronized void releaseStagingBuffers() {
        if (this.solidStagingBuffer != null) {
            this.solidStagingBuffer.release();
            this.solidStagingBuffer = null;
        }
        if (this.translucentStagingBuffer != null) {
            this.translucentStagingBuffer.release();
            this.translucentStagingBuffer = null;
        }
    }
}
