// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk.provider;

import net.minecraft.core.world.ProgressListener;
import net.minecraft.core.world.chunk.Chunk;

public interface IChunkProvider {
    void setCurrentChunkOver(int chunkX, int chunkZ);

    boolean canChunkExist(int chunkX, int chunkZ);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Chunk provideChunk(int chunkX, int chunkZ);

    void regenerateChunk(int chunkX, int chunkZ);

    void populate(IChunkProvider chunkProvider, int chunkX, int chunkZ);

    boolean saveChunks(boolean saveAll, ProgressListener progressListener);

    void unloadAllChunks();

    String getInfoString();
}
