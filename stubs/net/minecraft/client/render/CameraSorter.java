// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import java.util.Comparator;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

/** Orders renderers nearest to the camera first. */
public class CameraSorter implements Comparator<ChunkRenderer> {
    private final ICamera camera;

    public CameraSorter(ICamera camera) {
        this.camera = camera;
    }

    @Override
    public int compare(ChunkRenderer a, ChunkRenderer b) {
        return Float.compare(a.distanceToCameraSquared(this.camera), b.distanceToCameraSquared(this.camera));
    }
}
