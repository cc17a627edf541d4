// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;

public class GLAllocation {
    private GLAllocation() {
    }

    /** Reserves count consecutive display list names and returns the first. */
    public static int generateDisplayLists(int count) {
        return GL11.glGenLists(count);
    }

    public static void deleteDisplayLists(int first, int count) {
        GL11.glDeleteLists(first, count);
    }

    public static ByteBuffer createDirectByteBuffer(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    public static IntBuffer createDirectIntBuffer(int count) {
        return createDirectByteBuffer(count << 2).asIntBuffer();
    }
}
