// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.world.chunk.provider;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.world.ProgressListener;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.EmptyChunk;
import net.minecraft.core.world.chunk.IChunkLoader;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;

/** Keeps a 32x32 window of chunks (slots by chunk coordinate modulo 32) around the current chunk. */
public class ChunkProviderStatic implements IChunkProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkProviderStatic.class);
    private static final int WINDOW = 32;
    private static final int MAX_OFFSET = 15;

    public final Chunk blankChunk;
    public ChunkGenerator chunkGenerator;
    private final IChunkLoader chunkLoader;
    private final World worldObj;
    int lastQueriedChunkXPos = Integer.MIN_VALUE;
    int lastQueriedChunkZPos = Integer.MIN_VALUE;
    private Chunk lastQueriedChunk;
    private int curChunkX;
    private int curChunkY;
    private final Chunk[] chunks = new Chunk[WINDOW * WINDOW];

    public ChunkProviderStatic(World world, IChunkLoader chunkLoader, ChunkGenerator chunkGenerator) {
        this.worldObj = world;
        this.chunkLoader = chunkLoader;
        this.chunkGenerator = chunkGenerator;
        this.blankChunk = new EmptyChunk(world, 0, 0);
    }

    private static int index(int chunkX, int chunkZ) {
        return (chunkX & (WINDOW - 1)) + (chunkZ & (WINDOW - 1)) * WINDOW;
    }

    public void setCurrentChunkOver(int chunkX, int chunkZ) {
        this.curChunkX = chunkX;
        this.curChunkY = chunkZ;
    }

    public boolean canChunkExist(int chunkX, int chunkZ) {
        return Math.abs(chunkX - this.curChunkX) <= MAX_OFFSET && Math.abs(chunkZ - this.curChunkY) <= MAX_OFFSET;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        if (!this.canChunkExist(chunkX, chunkZ)) {
            return false;
        }
        if (chunkX == this.lastQueriedChunkXPos && chunkZ == this.lastQueriedChunkZPos && this.lastQueriedChunk != null) {
            return true;
        }
        Chunk chunk = this.chunks[index(chunkX, chunkZ)];
        return chunk == this.blankChunk || chunk != null && chunk.isAtLocation(chunkX, chunkZ);
    }

    public Chunk provideChunk(int chunkX, int chunkZ) {
        if (chunkX == this.lastQueriedChunkXPos && chunkZ == this.lastQueriedChunkZPos && this.lastQueriedChunk != null) {
            return this.lastQueriedChunk;
        }
        if (!this.worldObj.findingSpawnPoint && !this.canChunkExist(chunkX, chunkZ)) {
            return this.blankChunk;
        }
        int index = index(chunkX, chunkZ);
        if (!this.isChunkLoaded(chunkX, chunkZ)) {
            Chunk evicted = this.chunks[index];
            if (evicted != null) {
                if (evicted.needsSaving(true)) {
                    this.saveChunk(evicted);
                }
                evicted.onUnload();
            }
            Chunk chunk = this.loadChunk(chunkX, chunkZ);
            if (chunk == null) {
                if (this.chunkGenerator != null) {
                    chunk = this.chunkGenerator.generate(chunkX, chunkZ);
                    chunk.fixMissingBlocks();
                } else {
                    chunk = this.blankChunk;
                }
            }
            this.chunks[index] = chunk;
            chunk.onLoad();
            if (!chunk.isTerrainPopulated && this.isChunkLoaded(chunkX + 1, chunkZ + 1)
                    && this.isChunkLoaded(chunkX, chunkZ + 1) && this.isChunkLoaded(chunkX + 1, chunkZ)) {
                this.populate(this, chunkX, chunkZ);
            }
            if (this.worldObj.getCurrentWeather() != null) {
                this.worldObj.getCurrentWeather().doChunkLoadEffect(this.worldObj, chunk);
            }
        }
        this.lastQueriedChunkXPos = chunkX;
        this.lastQueriedChunkZPos = chunkZ;
        this.lastQueriedChunk = this.chunks[index];
        return this.chunks[index];
    }

    public void regenerateChunk(int chunkX, int chunkZ) {
        if (this.chunkGenerator == null) {
            return;
        }
        Chunk chunk = this.chunkGenerator.generate(chunkX, chunkZ);
        chunk.fixMissingBlocks();
        this.chunks[index(chunkX, chunkZ)] = chunk;
        if (chunkX == this.lastQueriedChunkXPos && chunkZ == this.lastQueriedChunkZPos) {
            this.lastQueriedChunk = chunk;
        }
    }

    public void populate(IChunkProvider chunkProvider, int chunkX, int chunkZ) {
        Chunk chunk = this.provideChunk(chunkX, chunkZ);
        if (!chunk.isTerrainPopulated && this.chunkGenerator != null) {
            this.chunkGenerator.populate(chunk);
        }
        chunk.isTerrainPopulated = true;
    }

    private Chunk loadChunk(int chunkX, int chunkZ) {
        if (this.chunkLoader == null) {
            return null;
        }
        try {
            Chunk chunk = this.chunkLoader.loadChunk(this.worldObj, chunkX, chunkZ);
            if (chunk != null) {
                chunk.lastSaveTime = this.worldObj.getWorldTime();
            }
            return chunk;
        } catch (IOException e) {
            LOGGER.error("Could not load chunk {}, {}", chunkX, chunkZ, e);
            return null;
        }
    }

    private void saveChunk(Chunk chunk) {
        if (this.chunkLoader == null || chunk == this.blankChunk || chunk instanceof EmptyChunk) {
            return;
        }
        try {
            chunk.lastSaveTime = this.worldObj.getWorldTime();
            this.chunkLoader.saveChunk(this.worldObj, chunk);
        } catch (IOException e) {
            LOGGER.error("Could not save chunk {}, {}", chunk.xPosition, chunk.zPosition, e);
        }
    }

    public boolean saveChunks(boolean saveAll, ProgressListener progressListener) {
        int saved = 0;
        for (Chunk chunk : this.chunks) {
            if (chunk != null && chunk.needsSaving(saveAll)) {
                this.saveChunk(chunk);
                chunk.isModified = false;
                if (++saved == 2 && !saveAll) {
                    return false;
                }
            }
        }
        if (progressListener != null) {
            progressListener.progressStagePercentage(100);
        }
        return true;
    }

    public void unloadAllChunks() {
        for (Chunk chunk : this.chunks) {
            if (chunk != null) {
                chunk.onUnload();
            }
        }
        Arrays.fill(this.chunks, null);
        this.lastQueriedChunk = null;
        this.lastQueriedChunkXPos = Integer.MIN_VALUE;
        this.lastQueriedChunkZPos = Integer.MIN_VALUE;
    }

    public String getInfoString() {
        return "ChunkCache: " + this.chunks.length;
    }
}
