// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.tessellator;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.render.LightmapHelper;
import net.minecraft.client.render.terrain.VertexConfig;
import net.minecraft.client.render.terrain.VertexData;

/** Writes vertices into {@link #data} in the layout of data.config. */
public class TessellatorStandard extends Tessellator {
    public VertexData data;
    public boolean drawing;
    private double xOffset;
    private double yOffset;
    private double zOffset;
    private int color = 0xFFFFFFFF;
    private float u;
    private float v;
    private int lightmap;

    public TessellatorStandard(int bufferBytes) {
        this.data = new VertexData(bufferBytes);
    }

    @Override
    public void startDrawingQuads() {
        this.startDrawing(GL11.GL_QUADS);
    }

    @Override
    public void startDrawing(int drawMode) {
        if (this.drawing) {
            this.reset();
        }
        this.drawing = true;
        this.data.reset();
        VertexConfig config = this.data.config;
        config.drawMode = drawMode;
        config.enableColor = true;
        config.enableTexture = true;
        config.enableNormal = false;
        config.enableLightmap = LightmapHelper.isLightmapEnabled();
        config.updateAttributes();
    }

    /** Drops anything collected and stops drawing. */
    public void reset() {
        this.drawing = false;
        this.data.reset();
    }

    @Override
    public void setTranslation(double x, double y, double z) {
        this.xOffset = x;
        this.yOffset = y;
        this.zOffset = z;
    }

    @Override
    public void setColorRGBA(int red, int green, int blue, int alpha) {
        red = Math.max(0, Math.min(255, red));
        green = Math.max(0, Math.min(255, green));
        blue = Math.max(0, Math.min(255, blue));
        alpha = Math.max(0, Math.min(255, alpha));
        this.color = (alpha << 24) | (blue << 16) | (green << 8) | red;
    }

    @Override
    public void setTextureUV(double u, double v) {
        this.u = (float) u;
        this.v = (float) v;
    }

    @Override
    public void setLightmapCoord(int packedCoord) {
        this.lightmap = packedCoord;
    }

    @Override
    public void addVertex(double x, double y, double z) {
        VertexConfig config = this.data.config;
        this.data.ensureRemaining(config.getVertexSize());
        ByteBuffer buffer = this.data.buffer;
        buffer.putFloat((float) (x + this.xOffset));
        buffer.putFloat((float) (y + this.yOffset));
        buffer.putFloat((float) (z + this.zOffset));
        if (config.enableColor) {
            buffer.putInt(this.color);
        }
        if (config.enableTexture) {
            buffer.putFloat(this.u);
            buffer.putFloat(this.v);
        }
        if (config.enableNormal) {
            buffer.putInt(0);
        }
        if (config.enableLightmap) {
            buffer.putShort((short) (this.lightmap & 0xFFFF));
            buffer.putShort((short) ((this.lightmap >>> 16) & 0xFFFF));
        }
        ++this.data.vertexCount;
    }

    @Override
    public int draw() {
        if (!this.drawing) {
            return 0;
        }
        this.drawing = false;
        int count = this.data.vertexCount;
        if (count > 0) {
            ByteBuffer vertices = this.data.buffer.duplicate().order(this.data.buffer.order());
            vertices.flip();
            this.data.config.enableClientArrays(vertices);
            GL11.glDrawArrays(this.data.config.drawMode, 0, count);
            this.data.config.disable();
        }
        this.data.reset();
        return count;
    }
}
