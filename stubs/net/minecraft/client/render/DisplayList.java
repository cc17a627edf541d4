// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.GLAllocation;

/** A batch of display-list calls sharing one render origin, drawn translated relative to the camera. */
public class DisplayList {
    private int renderX;
    private int renderY;
    private int renderZ;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private boolean isSet;
    private IntBuffer calls = GLAllocation.createDirectIntBuffer(256);

    public void clear() {
        this.isSet = false;
        this.calls.clear();
    }

    public boolean isSetToPos(int x, int y, int z) {
        return this.isSet && this.renderX == x && this.renderY == y && this.renderZ == z;
    }

    public void setToPos(int x, int y, int z, double cameraX, double cameraY, double cameraZ) {
        this.isSet = true;
        this.calls.clear();
        this.renderX = x;
        this.renderY = y;
        this.renderZ = z;
        this.offsetX = (float) (x - cameraX);
        this.offsetY = (float) (y - cameraY);
        this.offsetZ = (float) (z - cameraZ);
    }

    public void addCallToList(int list) {
        if (list < 0) {
            return;
        }
        if (!this.calls.hasRemaining()) {
            IntBuffer grown = GLAllocation.createDirectIntBuffer(this.calls.capacity() * 2);
            this.calls.flip();
            grown.put(this.calls);
            this.calls = grown;
        }
        this.calls.put(list);
    }

    public void call() {
        if (!this.isSet || this.calls.position() == 0) {
            return;
        }
        int count = this.calls.position();
        this.calls.flip();
        GL11.glPushMatrix();
        GL11.glTranslatef(this.offsetX, this.offsetY, this.offsetZ);
        GL11.glCallLists(this.calls);
        GL11.glPopMatrix();
        this.calls.limit(this.calls.capacity());
        this.calls.position(count);
    }
}
