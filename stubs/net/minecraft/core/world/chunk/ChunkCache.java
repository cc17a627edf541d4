// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;
import net.minecraft.core.world.WorldSource;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.season.SeasonManager;

/** The chunks covering a box of the world, fetched once, for block rendering. */
public class ChunkCache implements WorldSource {
    private final World world;
    private final int chunkX;
    private final int chunkZ;
    private final Chunk[][] chunks;

    public ChunkCache(World world, int x0, int y0, int z0, int x1, int y1, int z1) {
        this.world = world;
        this.chunkX = x0 >> 4;
        this.chunkZ = z0 >> 4;
        int lastChunkX = x1 >> 4;
        int lastChunkZ = z1 >> 4;
        this.chunks = new Chunk[lastChunkX - this.chunkX + 1][lastChunkZ - this.chunkZ + 1];
        for (int cx = this.chunkX; cx <= lastChunkX; ++cx) {
            for (int cz = this.chunkZ; cz <= lastChunkZ; ++cz) {
                this.chunks[cx - this.chunkX][cz - this.chunkZ] = world.getChunkFromChunkCoords(cx, cz);
            }
        }
    }

    private Chunk chunkAt(int x, int z) {
        int cx = (x >> 4) - this.chunkX;
        int cz = (z >> 4) - this.chunkZ;
        if (cx < 0 || cz < 0 || cx >= this.chunks.length || cz >= this.chunks[cx].length) {
            return null;
        }
        return this.chunks[cx][cz];
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        if (y < 0 || y >= this.world.getHeightBlocks()) {
            return 0;
        }
        Chunk chunk = this.chunkAt(x, z);
        return chunk == null ? 0 : chunk.getBlockID(x & 15, y, z & 15);
    }

    @Override
    public Block<?> getBlock(int x, int y, int z) {
        return Blocks.getBlock(this.getBlockId(x, y, z));
    }

    @Override
    public TileEntity getTileEntity(int x, int y, int z) {
        Chunk chunk = this.chunkAt(x, z);
        return chunk == null ? null : chunk.getTileEntity(x & 15, y, z & 15);
    }

    @Override
    public float getBrightness(int x, int y, int z, int minLight) {
        int light = Math.max(this.getLightValue(x, y, z), minLight);
        return this.world.worldType.getBrightnessRamp()[Math.max(0, Math.min(15, light))];
    }

    @Override
    public int getLightmapCoord(int x, int y, int z, int minLight) {
        int sky = this.getSavedLightValue(LightLayer.Sky, x, y, z);
        int block = Math.max(this.getSavedLightValue(LightLayer.Block, x, y, z), minLight);
        return this.getLightmapCoord(sky, block);
    }

    @Override
    public int getLightmapCoord(int skyLight, int blockLight) {
        return this.world.getLightmapCoord(skyLight, blockLight);
    }

    @Override
    public float getLightBrightness(int x, int y, int z) {
        return this.world.worldType.getBrightnessRamp()[this.getLightValue(x, y, z)];
    }

    private int getLightValue(int x, int y, int z) {
        int sky = this.getSavedLightValue(LightLayer.Sky, x, y, z) - this.world.skyDarken;
        int block = this.getSavedLightValue(LightLayer.Block, x, y, z);
        return Math.max(0, Math.max(sky, block));
    }

    @Override
    public int getBlockMetadata(int x, int y, int z) {
        Chunk chunk = this.chunkAt(x, z);
        return chunk == null ? 0 : chunk.getBlockMetadata(x & 15, y, z & 15);
    }

    @Override
    public Material getBlockMaterial(int x, int y, int z) {
        Block<?> block = this.getBlock(x, y, z);
        return block == null ? Material.air : block.getMaterial();
    }

    @Override
    public boolean isBlockOpaqueCube(int x, int y, int z) {
        Block<?> block = this.getBlock(x, y, z);
        return block != null && block.isSolidRender();
    }

    @Override
    public boolean isBlockNormalCube(int x, int y, int z) {
        Block<?> block = this.getBlock(x, y, z);
        return block != null && block.getMaterial().blocksMotion() && block.isCubeShaped();
    }

    @Override
    public double getBlockTemperature(int x, int z) {
        Chunk chunk = this.chunkAt(x, z);
        return chunk == null ? 0.5 : chunk.getBlockTemperature(x & 15, z & 15);
    }

    @Override
    public double getBlockHumidity(int x, int z) {
        Chunk chunk = this.chunkAt(x, z);
        return chunk == null ? 0.5 : chunk.getBlockHumidity(x & 15, z & 15);
    }

    @Override
    public SeasonManager getSeasonManager() {
        return this.world.getSeasonManager();
    }

    @Override
    public Biome getBlockBiome(int x, int y, int z) {
        // Always plains in this stub, whatever the position, unlike the game, which looks up the
        // biome stored for the block.
        return Biome.PLAINS;
    }

    @Override
    public int getSavedLightValue(LightLayer layer, int x, int y, int z) {
        Chunk chunk = this.chunkAt(x, z);
        if (chunk == null) {
            return layer.defaultLightValue;
        }
        return chunk.getSavedLightValue(layer, x & 15, y, z & 15);
    }

    @Override
    public boolean isRetro() {
        return this.world.isRetro();
    }
}
