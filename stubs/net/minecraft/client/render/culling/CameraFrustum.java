// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.culling;

import net.minecraft.client.render.camera.ICamera;

/** The view volume of a camera for one frame. */
public class CameraFrustum {
    public FrustumData frustum;
    public ICamera camera;

    public CameraFrustum(ICamera camera) {
        this.camera = camera;
        this.frustum = new FrustumData();
    }

    /** Reads the planes from the current GL matrices. */
    public CameraFrustum updateFromGL() {
        this.frustum.calculateFromGL();
        return this;
    }

    /** Whether a world-space box is visible from the camera at the given partial tick. */
    public boolean isBoxInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, float partialTick) {
        if (this.camera == null) {
            return true;
        }
        double cameraX = this.camera.getX(partialTick);
        double cameraY = this.camera.getY(partialTick);
        double cameraZ = this.camera.getZ(partialTick);
        return this.frustum.isBoxInFrustum(minX - cameraX, minY - cameraY, minZ - cameraZ,
                maxX - cameraX, maxY - cameraY, maxZ - cameraZ);
    }
}
