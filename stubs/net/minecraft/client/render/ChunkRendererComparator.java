// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import java.util.Comparator;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

/** Orders renderers for rebuilding: visible ones first, then nearest first. */
public class ChunkRendererComparator implements Comparator<ChunkRenderer> {
    private final ICamera camera;

    public ChunkRendererComparator(ICamera camera) {
        this.camera = camera;
    }

    @Override
    public int compare(ChunkRenderer a, ChunkRenderer b) {
        if (a.visible != b.visible) {
            return a.visible ? -1 : 1;
        }
        return Float.compare(a.distanceToCameraSquared(this.camera), b.distanceToCameraSquared(this.camera));
    }
}
