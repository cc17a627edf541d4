package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.util.phys.Vec3;

/**
 * Renderers and cameras for tests, without a world or GL context.
 */
final class TestRenderers {
    private static int nextId;

    private TestRenderers() {
    }

    /**
     * A clean 16-block renderer at the given block origin.
     */
    static ChunkRenderer at(int x, int y, int z) {
        ChunkRenderer renderer = new PlacedRenderer(x, y, z);
        renderer.id = nextId++;
        return renderer;
    }

    static ChunkRenderer dirty(int x, int y, int z) {
        ChunkRenderer renderer = at(x, y, z);
        renderer.dirty = true;
        return renderer;
    }

    /**
     * A still camera looking along +Z.
     */
    static ICamera camera(double x, double y, double z) {
        return new ICamera() {
            public double getX() { return x; }
            public double getY() { return y; }
            public double getZ() { return z; }
            public double getX(float partialTick) { return x; }
            public double getY(float partialTick) { return y; }
            public double getZ(float partialTick) { return z; }
            public Vec3 getViewVector(float partialTick) { return Vec3.getPermanentVec3(0.0D, 0.0D, 1.0D); }
            public float getYRot(float partialTick) { return 0.0F; }
            public float getXRot(float partialTick) { return 0.0F; }
        };
    }

    /**
     * Places itself without compiling a bounding-box display list or marking itself dirty.
     */
    private static final class PlacedRenderer extends ChunkRenderer {
        PlacedRenderer(int x, int y, int z) {
            super(null, null, x, y, z, 16, 0);
        }

        @Override
        public void setPos(int x, int y, int z) {
            posX = x;
            posY = y;
            posZ = z;
            xm = x + 8.0D;
            ym = y + 8.0D;
            zm = z + 8.0D;
        }
    }
}
