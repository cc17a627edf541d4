// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Vertices being written: the buffer's position is the number of bytes written. */
public class VertexData {
    public ByteBuffer buffer;
    public int vertexCount;
    public VertexConfig config;

    public VertexData(int byteCapacity) {
        this.buffer = ByteBuffer.allocateDirect(Math.max(16, byteCapacity)).order(ByteOrder.nativeOrder());
        this.config = new VertexConfig();
    }

    /** Makes room for at least the given number of further bytes, keeping what was written. */
    public void ensureRemaining(int bytes) {
        if (this.buffer.remaining() >= bytes) {
            return;
        }
        int needed = this.buffer.position() + bytes;
        int capacity = Math.max(needed, this.buffer.capacity() * 2);
        ByteBuffer grown = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
        ByteBuffer written = this.buffer.duplicate();
        written.flip();
        grown.put(written);
        this.buffer = grown;
    }

    public void reset() {
        this.buffer.clear();
        this.vertexCount = 0;
    }
}
