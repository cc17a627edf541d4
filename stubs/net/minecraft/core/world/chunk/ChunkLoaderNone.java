// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

import java.io.IOException;

import net.minecraft.core.world.World;

/** Stores no chunk data: every chunk is generated again from the seed. */
public class ChunkLoaderNone implements IChunkLoader {
    @Override
    public Chunk loadChunk(World world, int chunkX, int chunkZ) throws IOException {
        return null;
    }

    @Override
    public void saveChunk(World world, Chunk chunk) throws IOException {
    }
}
