// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.chunk;

/** Four bits per entry, two entries per byte (even index in the low half). */
public class NibbleArray {
    public final byte[] data;

    public NibbleArray(int entries) {
        this.data = new byte[(entries + 1) >> 1];
    }

    public int get(int index) {
        int value = this.data[index >> 1] & 255;
        return (index & 1) == 0 ? value & 15 : (value >> 4) & 15;
    }

    public void set(int index, int value) {
        int i = index >> 1;
        if ((index & 1) == 0) {
            this.data[i] = (byte) ((this.data[i] & 0xF0) | (value & 15));
        } else {
            this.data[i] = (byte) ((this.data[i] & 0x0F) | ((value & 15) << 4));
        }
    }

    public void fill(int value) {
        byte packed = (byte) ((value & 15) | ((value & 15) << 4));
        java.util.Arrays.fill(this.data, packed);
    }
}
