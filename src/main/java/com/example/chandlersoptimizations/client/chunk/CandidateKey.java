package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * Immutable chunk-section coordinates. Keys are equal when their three chunk coordinates are
 * equal, so they can be compared across threads and snapshots without holding a renderer.
 */
public final class CandidateKey {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    private CandidateKey(final int chunkX, final int chunkY, final int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public static CandidateKey of(final int chunkX, final int chunkY, final int chunkZ) {
        return new CandidateKey(chunkX, chunkY, chunkZ);
    }

    /**
     * Reads the renderer's current block origin; the arithmetic shift gives the chunk for negative
     * coordinates too (posX -16 is chunk -1).
     */
    public static CandidateKey fromRenderer(final ChunkRenderer renderer) {
        return new CandidateKey(renderer.posX >> 4, renderer.posY >> 4, renderer.posZ >> 4);
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkY() {
        return chunkY;
    }

    public int chunkZ() {
        return chunkZ;
    }

    /**
     * Block origin of the section, the renderer's posX for a key made from a renderer.
     */
    public int blockX() {
        return chunkX << 4;
    }

    public int blockY() {
        return chunkY << 4;
    }

    public int blockZ() {
        return chunkZ << 4;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CandidateKey)) {
            return false;
        }
        final CandidateKey key = (CandidateKey) other;
        return chunkX == key.chunkX && chunkY == key.chunkY && chunkZ == key.chunkZ;
    }

    @Override
    public int hashCode() {
        return (chunkX * 31 + chunkY) * 31 + chunkZ;
    }
}
