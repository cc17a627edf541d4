// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

import java.io.IOException;

import net.minecraft.core.world.World;

/** Reads and writes stored chunks. */
public interface IChunkLoader {
    Chunk loadChunk(World world, int chunkX, int chunkZ) throws IOException;

    void saveChunk(World world, Chunk chunk) throws IOException;
}
