// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.util.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Buffer {
    private Buffer() {
    }

    /** A direct buffer in native byte order. */
    public static ByteBuffer createBuffer(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }
}
