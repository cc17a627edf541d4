// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.tessellator;

/** Collects vertices and draws them. */
public abstract class Tessellator {
    public static Tessellator instance = new TessellatorStandard(2 * 1024 * 1024);

    public abstract void startDrawingQuads();

    public abstract void startDrawing(int drawMode);

    public abstract void setTranslation(double x, double y, double z);

    public abstract void setColorRGBA(int red, int green, int blue, int alpha);

    public abstract void setTextureUV(double u, double v);

    public abstract void setLightmapCoord(int packedCoord);

    public abstract void addVertex(double x, double y, double z);

    public void addVertexWithUV(double x, double y, double z, double u, double v) {
        this.setTextureUV(u, v);
        this.addVertex(x, y, z);
    }

    /** Draws what was collected; returns the number of vertices drawn. */
    public abstract int draw();
}
