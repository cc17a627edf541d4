// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.world;

import java.io.File;

import net.minecraft.client.world.chunk.provider.ChunkProviderStatic;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.ChunkLoaderNone;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;

/** The client's world: chunks from a fixed-window cache around the player. */
public class WorldClient extends World {
    public WorldClient(File saveDirectory, String levelName, long seed) {
        super(saveDirectory, levelName, seed);
    }

    @Override
    protected IChunkProvider createChunkProvider() {
        return new ChunkProviderStatic(this, new ChunkLoaderNone(), new ChunkGenerator(this, this.seed));
    }
}
