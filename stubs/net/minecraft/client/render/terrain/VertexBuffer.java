// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;

import net.minecraft.client.render.OpenGLHelper;

/** One GL buffer holding many chunks' vertices; entries are byte ranges kept in position order. */
public class VertexBuffer {
    private int vbo;
    private long capacity;
    public final List<VertexBuffer.Entry> entries = new ArrayList<>();

    public VertexBuffer(long capacity) {
        this.capacity = Math.max(1L, capacity);
        this.vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, this.capacity, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public int getVbo() {
        return this.vbo;
    }

    /** Uploads the written bytes of the data into the first gap that fits, growing the buffer when none does. */
    public VertexBuffer.Entry addVertexData(VertexData vertexData) {
        if (vertexData.vertexCount <= 0) {
            return null;
        }
        int bytes = vertexData.buffer.position();
        long cursor = 0L;
        int insertIndex = this.entries.size();
        for (int i = 0; i < this.entries.size(); ++i) {
            Entry entry = this.entries.get(i);
            if (entry.position - cursor >= bytes) {
                insertIndex = i;
                break;
            }
            cursor = Math.max(cursor, (long) entry.position + entry.size);
        }
        if (insertIndex == this.entries.size() && cursor + bytes > this.capacity) {
            this.grow(Math.max(this.capacity * 2L, cursor + bytes));
        }
        Entry entry = new Entry(this, (int) cursor, bytes);
        vertexData.buffer.flip();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.vbo);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, cursor, vertexData.buffer);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        this.entries.add(insertIndex, entry);
        return entry;
    }

    public boolean removeEntry(VertexBuffer.Entry entry) {
        return this.entries.remove(entry);
    }

    /** Moves the contents into a larger buffer; entry positions stay the same. */
    private void grow(long newCapacity) {
        int newVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, newVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, newCapacity, GL15.GL_STATIC_DRAW);
        if (OpenGLHelper.gl31) {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, this.vbo);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, newVbo);
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0L, 0L, this.capacity);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
        } else {
            ByteBuffer copy = ByteBuffer.allocateDirect((int) this.capacity).order(ByteOrder.nativeOrder());
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, this.vbo);
            GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, copy);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, newVbo);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, copy);
        }
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL15.glDeleteBuffers(this.vbo);
        this.vbo = newVbo;
        this.capacity = newCapacity;
    }

    public void delete() {
        if (this.vbo != 0) {
            GL15.glDeleteBuffers(this.vbo);
            this.vbo = 0;
        }
        this.entries.clear();
    }

    /** A byte range of the buffer. */
    public static class Entry {
        public final VertexBuffer owner;
        public final int position;
        public final int size;

        public Entry(VertexBuffer owner, int position, int size) {
            this.owner = owner;
            this.position = position;
            this.size = size;
        }

        @Override
        public String toString() {
            return "Entry[" + this.position + "+" + this.size + "]";
        }
    }
}
