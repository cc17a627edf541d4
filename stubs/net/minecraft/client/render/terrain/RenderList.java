// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.opengl.GL14;

import net.minecraft.core.util.helper.Buffer;

/** The entries of one vertex buffer and which of them are drawn, drawn with one multi-draw call. */
public class RenderList {
    public final VertexBuffer vertexBuffer;
    private VertexConfig vertexConfig;
    private IntBuffer posBuffer;
    private IntBuffer sizeBuffer;
    private List<VertexBuffer.Entry> entryList = new ArrayList<>();
    private Set<VertexBuffer.Entry> visibleEntries = new LinkedHashSet<>();
    private boolean visibleEntriesUpdated;

    public RenderList(VertexBuffer vertexBuffer, VertexConfig vertexConfig) {
        this.vertexBuffer = vertexBuffer;
        this.vertexConfig = vertexConfig;
        this.posBuffer = Buffer.createBuffer(256 << 2).asIntBuffer();
        this.sizeBuffer = Buffer.createBuffer(256 << 2).asIntBuffer();
    }

    public VertexConfig getVertexConfig() {
        return this.vertexConfig;
    }

    /** Uploads the data and tracks the new entry as visible. */
    public VertexBuffer.Entry add(VertexData data) {
        VertexBuffer.Entry entry = this.vertexBuffer.addVertexData(data);
        if (entry == null) {
            return null;
        }
        this.vertexConfig = data.config.copy();
        this.entryList.add(entry);
        this.visibleEntries.add(entry);
        this.visibleEntriesUpdated = true;
        return entry;
    }

    public boolean remove(VertexBuffer.Entry entry) {
        if (!this.entryList.remove(entry)) {
            return false;
        }
        this.vertexBuffer.removeEntry(entry);
        this.visibleEntries.remove(entry);
        this.visibleEntriesUpdated = true;
        return true;
    }

    public void setVisible(VertexBuffer.Entry entry, boolean visible) {
        if (entry == null || !this.entryList.contains(entry)) {
            return;
        }
        boolean changed = visible ? this.visibleEntries.add(entry) : this.visibleEntries.remove(entry);
        if (changed) {
            this.visibleEntriesUpdated = true;
        }
    }

    public boolean isEmpty() {
        return this.entryList.isEmpty();
    }

    /** Draws the visible entries from the currently bound vertex buffer. */
    public void draw() {
        if (this.entryList.isEmpty()) {
            return;
        }
        if (this.visibleEntriesUpdated) {
            int count = this.visibleEntries.size();
            this.posBuffer = expandIfNecessary(this.posBuffer, count);
            this.sizeBuffer = expandIfNecessary(this.sizeBuffer, count);
            this.posBuffer.clear();
            this.sizeBuffer.clear();
            int stride = this.vertexConfig.getVertexSize();
            for (VertexBuffer.Entry entry : this.visibleEntries) {
                this.posBuffer.put(entry.position / stride);
                this.sizeBuffer.put(entry.size / stride);
            }
            this.posBuffer.flip();
            this.sizeBuffer.flip();
            this.visibleEntriesUpdated = false;
        }
        if (this.posBuffer.remaining() > 0) {
            GL14.glMultiDrawArrays(this.vertexConfig.drawMode, this.posBuffer, this.sizeBuffer);
        }
    }

    /** Returns the buffer, or a new one of at least double the capacity when it is too small. */
    public static IntBuffer expandIfNecessary(IntBuffer buffer, int required) {
        if (buffer.capacity() >= required) {
            return buffer;
        }
        int newCapacity = Math.max(buffer.capacity() * 2, required);
        return Buffer.createBuffer(newCapacity << 2).asIntBuffer();
    }
}
