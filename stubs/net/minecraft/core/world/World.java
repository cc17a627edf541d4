// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.provider.IChunkProvider;
import net.minecraft.core.world.generate.chunk.ChunkGenerator;
import net.minecraft.core.world.season.SeasonManager;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.WeatherManager;

/** A world: chunks from a provider, light, time, weather, and the listeners told about changes. */
public class World implements WorldSource {
    public static final int DEFAULT_HEIGHT_BLOCKS = 128;

    public boolean findingSpawnPoint;
    public int skyDarken;
    public IChunkProvider chunkProvider;
    public WorldType worldType = new WorldType();
    public WeatherManager weatherManager;
    public final File saveDirectory;
    public final String levelName;
    public final long seed;
    protected final List<LevelListener> listeners = new ArrayList<>();
    protected final SeasonManager seasonManager = new SeasonManager();
    protected long worldTime;
    private final int heightBlocks;
    /** Columns whose light must be recomputed, packed as x and z. */
    private final List<long[]> pendingLightColumns = new ArrayList<>();

    public World(File saveDirectory, String levelName, long seed) {
        // The save directory is only kept. Unlike the game, no level data is read from it here.
        this.saveDirectory = saveDirectory;
        this.levelName = levelName;
        this.seed = seed;
        this.heightBlocks = DEFAULT_HEIGHT_BLOCKS;
        this.weatherManager = new WeatherManager(this);
        this.chunkProvider = this.createChunkProvider();
    }

    /** The provider used by this world; the plain world generates every chunk from the seed. */
    protected IChunkProvider createChunkProvider() {
        return new SimpleChunkProvider(this, new ChunkGenerator(this, this.seed));
    }

    public void addListener(LevelListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(LevelListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Only the clock and weather advance. The game's tick also updates entities, scheduled block
     * ticks and light.
     */
    public void tick() {
        ++this.worldTime;
        this.weatherManager.tick();
    }

    public Weather getCurrentWeather() {
        return this.weatherManager == null ? null : this.weatherManager.getCurrentWeather();
    }

    public long getWorldTime() {
        return this.worldTime;
    }

    public void setWorldTime(long time) {
        this.worldTime = time;
    }

    public int getHeightBlocks() {
        return this.heightBlocks;
    }

    public int getHeightValue(int x, int z) {
        return this.getChunkFromBlockCoords(x, z).getHeightValue(x & 15, z & 15);
    }

    @Override
    public boolean isRetro() {
        return false;
    }

    @Override
    public SeasonManager getSeasonManager() {
        return this.seasonManager;
    }

    /** Packs sky and block light (0..15) into the lightmap coordinate the tessellator takes. */
    @Override
    public int getLightmapCoord(int skyLight, int blockLight) {
        int sky = Math.max(0, Math.min(15, skyLight));
        int block = Math.max(0, Math.min(15, blockLight));
        return (sky << 20) | (block << 4);
    }

    public Chunk getChunkFromChunkCoords(int chunkX, int chunkZ) {
        return this.chunkProvider.provideChunk(chunkX, chunkZ);
    }

    public Chunk getChunkFromBlockCoords(int x, int z) {
        return this.getChunkFromChunkCoords(x >> 4, z >> 4);
    }

    @Override
    public int getSavedLightValue(LightLayer layer, int x, int y, int z) {
        if (y < 0) {
            return 0;
        }
        if (y >= this.heightBlocks) {
            return layer.defaultLightValue;
        }
        return this.getChunkFromBlockCoords(x, z).getSavedLightValue(layer, x & 15, y, z & 15);
    }

    /** Stores a light value and tells every listener about the change. */
    public void setLightValue(LightLayer layer, int x, int y, int z, int value) {
        if (y < 0 || y >= this.heightBlocks) {
            return;
        }
        Chunk chunk = this.getChunkFromBlockCoords(x, z);
        if (chunk.getSavedLightValue(layer, x & 15, y, z & 15) == value) {
            return;
        }
        chunk.setLightValue(layer, x & 15, y, z & 15, value);
        for (LevelListener listener : this.listeners) {
            listener.blockChanged(x, y, z);
        }
    }

    /** Sets a block, queues its column for relighting and tells the listeners. */
    public boolean setBlockWithNotify(int x, int y, int z, int id) {
        if (y < 0 || y >= this.heightBlocks) {
            return false;
        }
        Chunk chunk = this.getChunkFromBlockCoords(x, z);
        // Only the id changes. Metadata is left as it was and no block add or remove hooks run,
        // unlike the game.
        if (!chunk.setBlockID(x & 15, y, z & 15, id)) {
            return false;
        }
        this.pendingLightColumns.add(new long[] {x, z});
        this.notifyBlockChange(x, y, z);
        return true;
    }

    public void notifyBlockChange(int x, int y, int z) {
        for (int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).blockChanged(x, y, z);
        }
    }

    /** Works through queued light updates (plain sky light: full above the surface, none below). */
    public boolean updatingLighting() {
        if (this.pendingLightColumns.isEmpty()) {
            return false;
        }
        List<long[]> columns = new ArrayList<>(this.pendingLightColumns);
        this.pendingLightColumns.clear();
        for (long[] column : columns) {
            int x = (int) column[0];
            int z = (int) column[1];
            for (int y = 0; y < this.heightBlocks; ++y) {
                int target = y >= this.topSolidHeight(x, z) ? 15 : 0;
                this.setLightValue(LightLayer.Sky, x, y, z, target);
            }
            Chunk chunk = this.getChunkFromBlockCoords(x, z);
            chunk.heightMap[((z & 15) << 4) | (x & 15)] = this.topSolidHeight(x, z);
        }
        return true;
    }

    private int topSolidHeight(int x, int z) {
        Chunk chunk = this.getChunkFromBlockCoords(x, z);
        int top = this.heightBlocks;
        while (top > 0) {
            Block<?> block = Blocks.getBlock(chunk.getBlockID(x & 15, top - 1, z & 15));
            if (block != null && block.getMaterial().blocksMotion()) {
                break;
            }
            --top;
        }
        return top;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        if (y < 0 || y >= this.heightBlocks) {
            return 0;
        }
        return this.getChunkFromBlockCoords(x, z).getBlockID(x & 15, y, z & 15);
    }

    @Override
    public Block<?> getBlock(int x, int y, int z) {
        return Blocks.getBlock(this.getBlockId(x, y, z));
    }

    @Override
    public TileEntity getTileEntity(int x, int y, int z) {
        return this.getChunkFromBlockCoords(x, z).getTileEntity(x & 15, y, z & 15);
    }

    private int getLightValue(int x, int y, int z) {
        int sky = this.getSavedLightValue(LightLayer.Sky, x, y, z) - this.skyDarken;
        int block = this.getSavedLightValue(LightLayer.Block, x, y, z);
        return Math.max(0, Math.max(sky, block));
    }

    @Override
    public float getBrightness(int x, int y, int z, int minLight) {
        int light = Math.max(this.getLightValue(x, y, z), minLight);
        return this.worldType.getBrightnessRamp()[Math.max(0, Math.min(15, light))];
    }

    @Override
    public int getLightmapCoord(int x, int y, int z, int minLight) {
        int sky = this.getSavedLightValue(LightLayer.Sky, x, y, z);
        int block = Math.max(this.getSavedLightValue(LightLayer.Block, x, y, z), minLight);
        return this.getLightmapCoord(sky, block);
    }

    @Override
    public float getLightBrightness(int x, int y, int z) {
        return this.worldType.getBrightnessRamp()[this.getLightValue(x, y, z)];
    }

    @Override
    public int getBlockMetadata(int x, int y, int z) {
        if (y < 0 || y >= this.heightBlocks) {
            return 0;
        }
        return this.getChunkFromBlockCoords(x, z).getBlockMetadata(x & 15, y, z & 15);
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
        return this.getChunkFromBlockCoords(x, z).getBlockTemperature(x & 15, z & 15);
    }

    @Override
    public double getBlockHumidity(int x, int z) {
        return this.getChunkFromBlockCoords(x, z).getBlockHumidity(x & 15, z & 15);
    }

    @Override
    public Biome getBlockBiome(int x, int y, int z) {
        // Every position gives plains and the coordinates are ignored, while the game's biome
        // depends on position.
        return Biome.PLAINS;
    }

    /** A provider without a cache window: used by a plain World; WorldClient uses ChunkProviderStatic. */
    private static final class SimpleChunkProvider implements IChunkProvider {
        private final World world;
        private final ChunkGenerator generator;
        private final java.util.Map<Long, Chunk> chunks = new java.util.HashMap<>();

        private SimpleChunkProvider(World world, ChunkGenerator generator) {
            this.world = world;
            this.generator = generator;
        }

        private static long key(int chunkX, int chunkZ) {
            return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
        }

        @Override
        public void setCurrentChunkOver(int chunkX, int chunkZ) {
        }

        @Override
        public boolean canChunkExist(int chunkX, int chunkZ) {
            return true;
        }

        @Override
        public boolean isChunkLoaded(int chunkX, int chunkZ) {
            return this.chunks.containsKey(key(chunkX, chunkZ));
        }

        @Override
        public Chunk provideChunk(int chunkX, int chunkZ) {
            // Chunks are generated on first request and never populated here. The game's provider
            // also populates a chunk once its neighbours exist.
            return this.chunks.computeIfAbsent(key(chunkX, chunkZ), k -> this.generator.generate(chunkX, chunkZ));
        }

        @Override
        public void regenerateChunk(int chunkX, int chunkZ) {
            this.chunks.put(key(chunkX, chunkZ), this.generator.generate(chunkX, chunkZ));
        }

        @Override
        public void populate(IChunkProvider chunkProvider, int chunkX, int chunkZ) {
            this.generator.populate(this.provideChunk(chunkX, chunkZ));
        }

        @Override
        public boolean saveChunks(boolean saveAll, ProgressListener progressListener) {
            // Nothing is written and true is returned, while the game's provider saves modified
            // chunks to disk.
            return true;
        }

        @Override
        public void unloadAllChunks() {
            this.chunks.clear();
        }

        @Override
        public String getInfoString() {
            return "SimpleChunkCache: " + this.chunks.size();
        }
    }
}
