// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.block.entity;

import net.minecraft.core.world.World;

/** A block entity. */
public class TileEntity {
    public World worldObj;
    public int x;
    public int y;
    public int z;

    public TileEntity() {
    }

    public TileEntity(World world, int x, int y, int z) {
        this.worldObj = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
