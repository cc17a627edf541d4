// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

import net.minecraft.core.world.World;

/** A chunk that holds only air and ignores writes. */
public class EmptyChunk extends Chunk {
    public EmptyChunk(World world, int xPosition, int zPosition) {
        super(world, xPosition, zPosition);
        this.isTerrainPopulated = true;
    }

    @Override
    public boolean isAtLocation(int chunkX, int chunkZ) {
        return chunkX == this.xPosition && chunkZ == this.zPosition;
    }

    @Override
    public boolean needsSaving(boolean saveAll) {
        return false;
    }

    @Override
    public int getBlockID(int localX, int y, int localZ) {
        return 0;
    }

    @Override
    public boolean setBlockID(int localX, int y, int localZ, int id) {
        return false;
    }
}
