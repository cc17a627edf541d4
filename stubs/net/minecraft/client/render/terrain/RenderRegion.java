// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

/** A 512x512-block column of the world whose chunks share vertex buffers; posX/posZ are region indices. */
public class RenderRegion {
    public static final int SHIFT = 9;
    public static final long INITIAL_BUFFER_BYTES = 4L * 1024L * 1024L;

    public int posX;
    public int posZ;
    public final RenderList[] renderLists = new RenderList[2];

    public RenderRegion(int posX, int posZ) {
        this.posX = posX;
        this.posZ = posZ;
    }

    /** The render list for a pass, created (with its GL buffer) on first use. */
    public RenderList getRenderList(int pass) {
        RenderList list = this.renderLists[pass];
        if (list == null) {
            list = new RenderList(new VertexBuffer(INITIAL_BUFFER_BYTES), new VertexConfig());
            this.renderLists[pass] = list;
        }
        return list;
    }

    public void delete() {
        for (int pass = 0; pass < this.renderLists.length; ++pass) {
            if (this.renderLists[pass] != null) {
                this.renderLists[pass].vertexBuffer.delete();
                this.renderLists[pass] = null;
            }
        }
    }
}
