/*
 * Summarizes one preparation pass over a chunk so two passes can be compared. The nested Builder
 * counts non-air blocks by render pass and folds each block's index, id and pass into a running
 * 64-bit hash. recordMesh and recordSnapshot add the built mesh's vertex data and a tile-entity
 * flag, and build freezes it all with a generation and timing. matches compares two results; a
 * result may keep the built mesh, whose staging buffers releaseMesh releases.
 */
package com.example.chandlersoptimizations.client.terrain;

import net.minecraft.client.render.terrain.VertexData;

final class MultiDrawMeshPrepResult {
    /**
     * Passed through by build and ignored by matches, as are workerNanos, shadowMesh and
     * containsTileEntities.
     */
    private final long generation;
    private final int nonAirBlocks;
    private final int solidCandidates;
    private final int translucentCandidates;
    private final int otherCandidates;
    private final long candidateHash;
    private final long workerNanos;
    private final boolean complete;
    private final int solidVertices;
    private final int translucentVertices;
    private final long solidHash;
    private final long translucentHash;
    private final boolean renderedSolid;
    private final boolean renderedTranslucent;
    private final boolean meshComplete;
    private final MultiDrawChunkMesh shadowMesh;
    private final boolean containsTileEntities;

    MultiDrawMeshPrepResult(
            long generation,
            int nonAirBlocks,
            int solidCandidates,
            int translucentCandidates,
            int otherCandidates,
            long candidateHash,
            long workerNanos,
            boolean complete,
            int solidVertices,
            int translucentVertices,
            long solidHash,
            long translucentHash,
            boolean renderedSolid,
            boolean renderedTranslucent,
            boolean meshComplete,
            MultiDrawChunkMesh shadowMesh,
            boolean containsTileEntities
    ) {
        this.generation = generation;
        this.nonAirBlocks = nonAirBlocks;
        this.solidCandidates = solidCandidates;
        this.translucentCandidates = translucentCandidates;
        this.otherCandidates = otherCandidates;
        this.candidateHash = candidateHash;
        this.workerNanos = workerNanos;
        this.complete = complete;
        this.solidVertices = solidVertices;
        this.translucentVertices = translucentVertices;
        this.solidHash = solidHash;
        this.translucentHash = translucentHash;
        this.renderedSolid = renderedSolid;
        this.renderedTranslucent = renderedTranslucent;
        this.meshComplete = meshComplete;
        this.shadowMesh = shadowMesh;
        this.containsTileEntities = containsTileEntities;
    }

    long generation() {
        return this.generation;
    }

    /**
     * Equals nonAirBlocks, because record counts each non-air block in exactly one of the three
     * buckets.
     */
    int candidateCount() {
        return this.solidCandidates + this.translucentCandidates + this.otherCandidates;
    }

    long workerNanos() {
        return this.workerNanos;
    }

    boolean isComplete() {
        return this.complete;
    }

    /**
     * True only when both passes are complete, both recorded a mesh, and every count, candidate
     * hash, vertex total, vertex hash and rendered flag agrees. An incomplete result matches
     * nothing, not even itself.
     */
    boolean matches(MultiDrawMeshPrepResult other) {
        return other != null
                && this.complete
                && other.complete
                && this.nonAirBlocks == other.nonAirBlocks
                && this.solidCandidates == other.solidCandidates
                && this.translucentCandidates == other.translucentCandidates
                && this.otherCandidates == other.otherCandidates
                && this.candidateHash == other.candidateHash
                && this.meshComplete
                && other.meshComplete
                && this.solidVertices == other.solidVertices
                && this.translucentVertices == other.translucentVertices
                && this.solidHash == other.solidHash
                && this.translucentHash == other.translucentHash
                && this.renderedSolid == other.renderedSolid
                && this.renderedTranslucent == other.renderedTranslucent;
    }

    int solidVertices() {
        return this.solidVertices;
    }

    int translucentVertices() {
        return this.translucentVertices;
    }

    MultiDrawChunkMesh shadowMesh() {
        return this.shadowMesh;
    }

    long solidHash() {
        return this.solidHash;
    }

    long translucentHash() {
        return this.translucentHash;
    }

    boolean containsTileEntities() {
        return this.containsTileEntities;
    }

    /**
     * Repeat calls do nothing more, because releaseStagingBuffers nulls each lease it releases.
     */
    void releaseMesh() {
        if (this.shadowMesh != null) {
            this.shadowMesh.releaseStagingBuffers();
        }
    }

    static final class Builder {
        private static final long HASH_OFFSET = 0xCBF29CE484222325L;
        private static final long HASH_PRIME = 0x100000001B3L;

        private int nonAirBlocks;
        private int solidCandidates;
        private int translucentCandidates;
        private int otherCandidates;
        /**
         * An empty builder keeps HASH_OFFSET as its candidate hash.
         */
        private long candidateHash = HASH_OFFSET;
        private VertexData solidData;
        private VertexData translucentData;
        private boolean renderedSolid;
        private boolean renderedTranslucent;
        private boolean meshComplete;
        private MultiDrawChunkMesh retainedMesh;
        private boolean containsTileEntities;

        /**
         * Ids of zero or below are neither counted nor hashed. Pass 0 counts as solid, 1 as
         * translucent and any other pass as other. Index, id and pass are folded in that order, so
         * the same blocks at other indices or in another order give a different hash.
         */
        void record(int localIndex, int blockId, int renderPass) {
            if (blockId <= 0) {
                return;
            }
            this.nonAirBlocks++;
            if (renderPass == 0) {
                this.solidCandidates++;
            } else if (renderPass == 1) {
                this.translucentCandidates++;
            } else {
                this.otherCandidates++;
            }
            this.candidateHash = mix(this.candidateHash, localIndex);
            this.candidateHash = mix(this.candidateHash, blockId);
            this.candidateHash = mix(this.candidateHash, renderPass);
        }

        /**
         * A null mesh clears the data and leaves meshComplete false, so matches fails. The mesh
         * object is kept in the result only when retainMesh is true; otherwise only its data feeds
         * the vertex counts and hashes.
         */
        void recordMesh(MultiDrawChunkMesh mesh, boolean retainMesh) {
            this.solidData = mesh == null ? null : mesh.solidData;
            this.translucentData = mesh == null ? null : mesh.translucentData;
            this.renderedSolid = mesh != null && mesh.hasRenderedSolidBlock;
            this.renderedTranslucent = mesh != null && mesh.hasRenderedTranslucentBlock;
            this.meshComplete = mesh != null;
            this.retainedMesh = retainMesh ? mesh : null;
        }

        void recordSnapshot(MultiDrawWorldSnapshot snapshot) {
            this.containsTileEntities = snapshot != null && snapshot.containsTileEntities();
        }

        MultiDrawMeshPrepResult build(long generation, long workerNanos, boolean complete) {
            return new MultiDrawMeshPrepResult(
                    generation,
                    this.nonAirBlocks,
                    this.solidCandidates,
                    this.translucentCandidates,
                    this.otherCandidates,
                    this.candidateHash,
                    workerNanos,
                    complete,
                    this.solidData == null ? 0 : this.solidData.vertexCount,
                    this.translucentData == null ? 0 : this.translucentData.vertexCount,
                    MultiDrawVertexData.hash(this.solidData),
                    MultiDrawVertexData.hash(this.translucentData),
                    this.renderedSolid,
                    this.renderedTranslucent,
                    this.meshComplete,
                    this.retainedMesh,
                    this.containsTileEntities);
        }

        /**
         * The mask makes the int unsigned before the xor, so -1 mixes in as 0xFFFFFFFF instead of
         * sign-extending to 64 bits; the multiply wraps on overflow. mix(0, 1) gives HASH_PRIME.
         */
        private static long mix(long hash, int value) {
            hash ^= value & 0xFFFFFFFFL;
            return hash * HASH_PRIME;
        }
    }
}
