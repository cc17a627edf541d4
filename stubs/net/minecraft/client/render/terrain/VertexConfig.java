// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;

/**
 * Vertex layout: position (3 floats), then colour (4 bytes), texture (2 floats), normal (3 bytes
 * and a pad byte) and lightmap (2 shorts), each when enabled, in that order.
 */
public class VertexConfig {
    public int drawMode = GL11.GL_QUADS;
    public boolean enableColor = true;
    public boolean enableTexture = true;
    public boolean enableNormal;
    public boolean enableLightmap;
    public List<VertexAttribute> attributes = new ArrayList<>();

    public VertexConfig() {
        this.updateAttributes();
    }

    /** Rebuilds the attribute list from the enable flags. */
    public void updateAttributes() {
        this.attributes.clear();
        this.attributes.add(VertexAttribute.POSITION);
        if (this.enableColor) {
            this.attributes.add(VertexAttribute.COLOR);
        }
        if (this.enableTexture) {
            this.attributes.add(VertexAttribute.TEXTURE);
        }
        if (this.enableNormal) {
            this.attributes.add(VertexAttribute.NORMAL);
        }
        if (this.enableLightmap) {
            this.attributes.add(VertexAttribute.LIGHTMAP);
        }
    }

    public VertexConfig copy() {
        VertexConfig copy = new VertexConfig();
        copy.drawMode = this.drawMode;
        copy.enableColor = this.enableColor;
        copy.enableTexture = this.enableTexture;
        copy.enableNormal = this.enableNormal;
        copy.enableLightmap = this.enableLightmap;
        copy.attributes.clear();
        copy.attributes.addAll(this.attributes);
        return copy;
    }

    /** Stride in bytes. */
    public int getVertexSize() {
        int size = 0;
        for (VertexAttribute attribute : this.attributes) {
            size += attribute.bytes;
        }
        return size;
    }

    /** Byte offset of an attribute within a vertex, or -1 when absent. */
    public int getOffset(VertexAttribute wanted) {
        int offset = 0;
        for (VertexAttribute attribute : this.attributes) {
            if (attribute == wanted) {
                return offset;
            }
            offset += attribute.bytes;
        }
        return -1;
    }

    /** Binds a vertex buffer object and points the vertex arrays into it. */
    public void enableVBO(int vbo) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int stride = this.getVertexSize();
        GL11.glVertexPointer(3, GL11.GL_FLOAT, stride, 0L);
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        int offset = this.getOffset(VertexAttribute.COLOR);
        if (offset >= 0) {
            GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, stride, offset);
            GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        }
        offset = this.getOffset(VertexAttribute.TEXTURE);
        if (offset >= 0) {
            GL11.glTexCoordPointer(2, GL11.GL_FLOAT, stride, offset);
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }
        offset = this.getOffset(VertexAttribute.NORMAL);
        if (offset >= 0) {
            GL11.glNormalPointer(GL11.GL_BYTE, stride, offset);
            GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
        }
        offset = this.getOffset(VertexAttribute.LIGHTMAP);
        if (offset >= 0) {
            GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
            GL11.glTexCoordPointer(2, GL11.GL_SHORT, stride, offset);
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
        }
    }

    /** Points the vertex arrays at client memory (buffer position 0 is the first vertex). */
    public void enableClientArrays(ByteBuffer buffer) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        int stride = this.getVertexSize();
        GL11.glVertexPointer(3, GL11.GL_FLOAT, stride, slice(buffer, 0));
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        int offset = this.getOffset(VertexAttribute.COLOR);
        if (offset >= 0) {
            GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, stride, slice(buffer, offset));
            GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        }
        offset = this.getOffset(VertexAttribute.TEXTURE);
        if (offset >= 0) {
            GL11.glTexCoordPointer(2, GL11.GL_FLOAT, stride, slice(buffer, offset));
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }
        offset = this.getOffset(VertexAttribute.NORMAL);
        if (offset >= 0) {
            GL11.glNormalPointer(GL11.GL_BYTE, stride, slice(buffer, offset));
            GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
        }
        offset = this.getOffset(VertexAttribute.LIGHTMAP);
        if (offset >= 0) {
            GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
            GL11.glTexCoordPointer(2, GL11.GL_SHORT, stride, slice(buffer, offset));
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
            GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
        }
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset) {
        ByteBuffer duplicate = buffer.duplicate().order(buffer.order());
        duplicate.position(offset);
        return duplicate.slice().order(buffer.order());
    }

    /** Turns the vertex arrays off again and unbinds the buffer. */
    public void disable() {
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_COLOR_ARRAY);
        GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glDisableClientState(GL11.GL_NORMAL_ARRAY);
        GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
        GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }
}
