// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.season.SeasonManager;

/** Read access to blocks and light. */
public interface WorldSource {
    int getBlockId(int x, int y, int z);

    Block<?> getBlock(int x, int y, int z);

    TileEntity getTileEntity(int x, int y, int z);

    float getBrightness(int x, int y, int z, int minLight);

    int getLightmapCoord(int x, int y, int z, int minLight);

    int getLightmapCoord(int skyLight, int blockLight);

    float getLightBrightness(int x, int y, int z);

    int getBlockMetadata(int x, int y, int z);

    Material getBlockMaterial(int x, int y, int z);

    boolean isBlockOpaqueCube(int x, int y, int z);

    boolean isBlockNormalCube(int x, int y, int z);

    double getBlockTemperature(int x, int z);

    double getBlockHumidity(int x, int z);

    SeasonManager getSeasonManager();

    Biome getBlockBiome(int x, int y, int z);

    int getSavedLightValue(LightLayer layer, int x, int y, int z);

    boolean isRetro();
}
