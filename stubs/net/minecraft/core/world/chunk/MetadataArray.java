// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

/** One byte of block metadata per block. */
public class MetadataArray {
    public final byte[] data;

    public MetadataArray(int entries) {
        this.data = new byte[entries];
    }

    public int get(int index) {
        return this.data[index] & 255;
    }
}
