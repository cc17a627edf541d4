// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.generate.chunk;

import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;

/** Makes chunks from the world seed: rolling stone hills with dirt and grass, sand and water low down, a few trees. */
public class ChunkGenerator {
    public static final int SEA_LEVEL = 62;

    protected final World world;
    protected final long seed;
    private final double phaseA;
    private final double phaseB;
    private final double phaseC;

    public ChunkGenerator(World world, long seed) {
        this.world = world;
        this.seed = seed;
        java.util.Random random = new java.util.Random(seed);
        this.phaseA = random.nextDouble() * Math.PI * 2.0;
        this.phaseB = random.nextDouble() * Math.PI * 2.0;
        this.phaseC = random.nextDouble() * Math.PI * 2.0;
    }

    /**
     * Terrain in this stub is a sum of three seeded sine waves, not the game's own terrain
     * generation, so heights and features will not match real worlds of the same seed.
     */
    public int getTerrainHeight(int x, int z) {
        double h = 64.0
                + 7.0 * Math.sin(x * 0.045 + this.phaseA)
                + 6.0 * Math.cos(z * 0.052 + this.phaseB)
                + 3.0 * Math.sin((x + z) * 0.11 + this.phaseC);
        return Math.max(1, Math.min(this.world.getHeightBlocks() - 8, (int) Math.floor(h)));
    }

    private int hash(int x, int z) {
        long h = this.seed ^ (x * 341873128712L) ^ (z * 132897987541L);
        h ^= h >>> 29;
        h *= 0x9E3779B97F4A7C15L;
        h ^= h >>> 32;
        return (int) (h & 0x7fffffff);
    }

    public Chunk generate(int chunkX, int chunkZ) {
        Chunk chunk = new Chunk(this.world, chunkX, chunkZ);
        for (int localX = 0; localX < 16; ++localX) {
            for (int localZ = 0; localZ < 16; ++localZ) {
                int x = (chunkX << 4) + localX;
                int z = (chunkZ << 4) + localZ;
                int height = this.getTerrainHeight(x, z);
                boolean beach = height <= SEA_LEVEL + 1;
                for (int y = 0; y < height; ++y) {
                    int id;
                    if (y < height - 4) {
                        id = Blocks.STONE.id;
                    } else if (beach) {
                        id = Blocks.SAND.id;
                    } else if (y == height - 1) {
                        id = Blocks.GRASS.id;
                    } else {
                        id = Blocks.DIRT.id;
                    }
                    chunk.setBlockID(localX, y, localZ, id);
                }
                for (int y = height; y <= SEA_LEVEL; ++y) {
                    chunk.setBlockID(localX, y, localZ, Blocks.WATER.id);
                }
                if (!beach) {
                    int h = this.hash(x, z);
                    if (h % 89 == 0 && localX >= 2 && localX <= 13 && localZ >= 2 && localZ <= 13) {
                        this.placeTree(chunk, localX, height, localZ);
                    } else if (h % 11 == 0 && chunk.getBlockID(localX, height, localZ) == 0) {
                        chunk.setBlockID(localX, height, localZ, Blocks.TALLGRASS.id);
                    }
                }
            }
        }
        chunk.generateSkylightMap();
        chunk.isModified = false;
        return chunk;
    }

    private void placeTree(Chunk chunk, int localX, int baseY, int localZ) {
        int trunk = 5;
        for (int dy = 3; dy <= trunk + 1; ++dy) {
            int radius = dy > trunk - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    if (chunk.getBlockID(localX + dx, baseY + dy, localZ + dz) == 0) {
                        chunk.setBlockID(localX + dx, baseY + dy, localZ + dz, Blocks.LEAVES.id);
                    }
                }
            }
        }
        for (int dy = 0; dy < trunk; ++dy) {
            chunk.setBlockID(localX, baseY + dy, localZ, Blocks.LOG.id);
        }
    }

    /** Decorates a chunk once its neighbours exist (nothing extra in the stand-in). */
    public void populate(Chunk chunk) {
        chunk.isTerrainPopulated = true;
    }
}
