// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;

/** A 16-wide column of sections. Sky light is 15 above the height map and 0 below it. */
public class Chunk {
    /** Set by block rendering when a rendered block sees sky or block light. */
    public static boolean isLit;

    public final World world;
    public final int xPosition;
    public final int zPosition;
    public boolean isTerrainPopulated;
    public boolean isModified;
    public boolean isLoaded;
    public long lastSaveTime;
    public final ChunkSection[] sections;
    public final int[] heightMap = new int[256];
    public final Map<Integer, TileEntity> tileEntities = new HashMap<>();

    public Chunk(World world, int xPosition, int zPosition) {
        this.world = world;
        this.xPosition = xPosition;
        this.zPosition = zPosition;
        this.sections = new ChunkSection[Math.max(1, world == null ? 8 : world.getHeightBlocks() >> 4)];
    }

    public int getHeightBlocks() {
        return this.sections.length << 4;
    }

    /** Replaces ids that name no block with air. */
    public void fixMissingBlocks() {
        for (ChunkSection section : this.sections) {
            if (section == null || section.blocks == null) {
                continue;
            }
            for (int i = 0; i < section.blocks.length; ++i) {
                int id = section.blocks[i] & 0x3fff;
                if (id != 0 && Blocks.getBlock(id) == null) {
                    section.blocks[i] = 0;
                }
            }
        }
    }

    /**
     * Only the flag changes. The game also adds the chunk's tile entities and entities to the
     * world on load and removes them on unload.
     */
    public void onLoad() {
        this.isLoaded = true;
    }

    public void onUnload() {
        this.isLoaded = false;
    }

    public boolean isAtLocation(int chunkX, int chunkZ) {
        return this.xPosition == chunkX && this.zPosition == chunkZ;
    }

    public boolean needsSaving(boolean saveAll) {
        // saveAll is ignored and only isModified counts. The game also checks entities and
        // lastSaveTime against the world clock.
        return this.isModified;
    }

    /**
     * Fixed values for every column, unlike the game, where temperature and humidity vary by
     * position.
     */
    public double getBlockTemperature(int localX, int localZ) {
        return 0.7;
    }

    public double getBlockHumidity(int localX, int localZ) {
        return 0.5;
    }

    public ChunkSection getSection(int sectionY) {
        if (sectionY < 0 || sectionY >= this.sections.length) {
            return null;
        }
        ChunkSection section = this.sections[sectionY];
        if (section == null) {
            section = new ChunkSection(this, sectionY);
            section.skylightMap.fill(15);
            this.sections[sectionY] = section;
        }
        return section;
    }

    public TileEntity getTileEntity(int localX, int y, int localZ) {
        // Only looks the map up, so a missing entry gives null. The game creates the tile entity
        // when the block there needs one.
        return this.tileEntities.get(tileKey(localX, y, localZ));
    }

    private static int tileKey(int localX, int y, int localZ) {
        return (y << 8) | (localZ << 4) | localX;
    }

    public int getBlockID(int localX, int y, int localZ) {
        if (y < 0 || y >= this.getHeightBlocks()) {
            return 0;
        }
        ChunkSection section = this.sections[y >> 4];
        return section == null ? 0 : section.getBlock(localX, y & 15, localZ);
    }

    public boolean setBlockID(int localX, int y, int localZ, int id) {
        if (y < 0 || y >= this.getHeightBlocks()) {
            return false;
        }
        ChunkSection section = this.getSection(y >> 4);
        if (section.getBlock(localX, y & 15, localZ) == id) {
            return false;
        }
        section.setBlock(localX, y & 15, localZ, id);
        this.isModified = true;
        return true;
    }

    public int getBlockMetadata(int localX, int y, int localZ) {
        if (y < 0 || y >= this.getHeightBlocks()) {
            return 0;
        }
        ChunkSection section = this.sections[y >> 4];
        return section == null ? 0 : section.getData(localX, y & 15, localZ);
    }

    public int getSavedLightValue(LightLayer layer, int localX, int y, int localZ) {
        if (y < 0) {
            return 0;
        }
        if (y >= this.getHeightBlocks()) {
            return layer.defaultLightValue;
        }
        ChunkSection section = this.sections[y >> 4];
        if (section == null) {
            return layer.defaultLightValue;
        }
        int index = ChunkSection.makeBlockIndex(localX, y & 15, localZ);
        return layer == LightLayer.Sky ? section.skylightMap.get(index) : section.blocklightMap.get(index);
    }

    public void setLightValue(LightLayer layer, int localX, int y, int localZ, int value) {
        if (y < 0 || y >= this.getHeightBlocks()) {
            return;
        }
        ChunkSection section = this.getSection(y >> 4);
        int index = ChunkSection.makeBlockIndex(localX, y & 15, localZ);
        if (layer == LightLayer.Sky) {
            section.skylightMap.set(index, value);
        } else {
            section.blocklightMap.set(index, value);
        }
    }

    /** Highest y whose block below is not air (0 when the column is empty). */
    public int getHeightValue(int localX, int localZ) {
        return this.heightMap[(localZ << 4) | localX];
    }

    /** Recomputes the height map and the plain sky light (15 above the surface, 0 below). */
    public void generateSkylightMap() {
        int height = this.getHeightBlocks();
        for (int localX = 0; localX < 16; ++localX) {
            for (int localZ = 0; localZ < 16; ++localZ) {
                this.recalculateColumn(localX, localZ, height);
            }
        }
    }

    /** Recomputes one column's height and sky light; returns the new height value. */
    public int recalculateColumn(int localX, int localZ, int height) {
        int top = height;
        while (top > 0) {
            // Only materials that block motion end the scan, so water stays open to the sky. The
            // game uses light opacity, and water counts.
            Block<?> block = Blocks.getBlock(this.getBlockID(localX, top - 1, localZ));
            if (block != null && block.getMaterial().blocksMotion()) {
                break;
            }
            --top;
        }
        this.heightMap[(localZ << 4) | localX] = top;
        for (int y = 0; y < height; ++y) {
            int light = y >= top ? 15 : 0;
            if (this.sections[y >> 4] != null || light != 15) {
                this.setLightValue(LightLayer.Sky, localX, y, localZ, light);
            }
        }
        return top;
    }
}
