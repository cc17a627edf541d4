// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

import net.minecraft.core.world.biome.Biome;

/** A 16x16x16 part of a chunk. Arrays are created when first written. */
public class ChunkSection {
    public static final int SIZE = 16 * 16 * 16;

    public final Chunk chunk;
    public final int yPosition;
    public short[] blocks;
    public MetadataArray data;
    public NibbleArray skylightMap;
    public NibbleArray blocklightMap;

    public ChunkSection(Chunk chunk, int yPosition) {
        this.chunk = chunk;
        this.yPosition = yPosition;
        this.skylightMap = new NibbleArray(SIZE);
        this.blocklightMap = new NibbleArray(SIZE);
    }

    /** Y-major, then Z, then X. */
    public static int makeBlockIndex(int localX, int localY, int localZ) {
        return (localY << 8) | (localZ << 4) | localX;
    }

    public int getBlock(int localX, int localY, int localZ) {
        return this.blocks == null ? 0 : this.blocks[makeBlockIndex(localX, localY, localZ)] & 0x3fff;
    }

    public void setBlock(int localX, int localY, int localZ, int id) {
        if (this.blocks == null) {
            if (id == 0) {
                return;
            }
            this.blocks = new short[SIZE];
        }
        this.blocks[makeBlockIndex(localX, localY, localZ)] = (short) id;
    }

    public int getData(int localX, int localY, int localZ) {
        return this.data == null ? 0 : this.data.get(makeBlockIndex(localX, localY, localZ));
    }

    public Biome getBiome(int localX, int localY, int localZ) {
        return Biome.PLAINS;
    }
}
