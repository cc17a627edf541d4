/*
 * Holds a private copy of six frustum planes together with the camera position and partial tick,
 * and tests axis-aligned boxes against them. Boxes are given in the same coordinates as the
 * camera, and each test shifts them by the camera position before evaluating the planes. A
 * snapshot made by unavailable has no planes, and then every test reports the box as visible, so
 * callers get no culling.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.Arrays;

/**
 * Captured frustum planes and camera position. Planes are stored as six plane equations in
 * {@code ax+by+cz+d>0} form. Box tests subtract the captured camera position at call time.
 */
public final class FrustumSnapshot {
    /**
     * Return codes of classifyAab; a larger value means more of the box is inside.
     */
    public static final int OUTSIDE = -1;
    public static final int INTERSECTING = 0;
    public static final int INSIDE = 1;
    public static final int PLANE_COUNT = 6;
    public static final int VALUES_PER_PLANE = 4;
    /**
     * 24 doubles: plane i occupies indices 4i to 4i+3 as a, b, c, d.
     */
    public static final int PLANE_VALUE_COUNT = PLANE_COUNT * VALUES_PER_PLANE;

    private static final double[] NO_PLANES = new double[0];

    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final float partialTick;
    private final double[] planes;

    private FrustumSnapshot(
            final double cameraX,
            final double cameraY,
            final double cameraZ,
            final float partialTick,
            final double[] planes) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.partialTick = partialTick;
        this.planes = planes;
    }

    public static FrustumSnapshot unavailable(
            final double cameraX,
            final double cameraY,
            final double cameraZ,
            final float partialTick) {
        return new FrustumSnapshot(cameraX, cameraY, cameraZ, partialTick, NO_PLANES);
    }

    /**
     * Rejects any array whose length is not exactly 24 and keeps its own copy, so the caller may
     * reuse its array afterwards.
     */
    public static FrustumSnapshot of(
            final double cameraX,
            final double cameraY,
            final double cameraZ,
            final float partialTick,
            final double[] planes) {
        if (planes == null || planes.length != PLANE_VALUE_COUNT) {
            throw new IllegalArgumentException("planes must contain " + PLANE_VALUE_COUNT + " values");
        }
        return new FrustumSnapshot(cameraX, cameraY, cameraZ, partialTick, Arrays.copyOf(planes, planes.length));
    }

    public double cameraX() {
        return cameraX;
    }

    public double cameraY() {
        return cameraY;
    }

    public double cameraZ() {
        return cameraZ;
    }

    public float partialTick() {
        return partialTick;
    }

    /**
     * True only for snapshots made by of; unavailable snapshots hold an empty array.
     */
    public boolean hasPlanes() {
        return planes.length == PLANE_VALUE_COUNT;
    }

    public double[] planes() {
        return Arrays.copyOf(planes, planes.length);
    }

    /**
     * Example: plane 2, value 3 (its d term) reads index 2*4+3 = 11. On an unavailable snapshot
     * even a valid index pair throws ArrayIndexOutOfBoundsException from the empty array.
     */
    public double planeValue(final int planeIndex, final int valueIndex) {
        if (planeIndex < 0 || planeIndex >= PLANE_COUNT) {
            throw new IndexOutOfBoundsException("planeIndex");
        }
        if (valueIndex < 0 || valueIndex >= VALUES_PER_PLANE) {
            throw new IndexOutOfBoundsException("valueIndex");
        }
        return planes[(planeIndex * VALUES_PER_PLANE) + valueIndex];
    }

    /**
     * Tests a cube 28 units on a side starting 6 below the key's block coordinates; for blockX 32
     * it spans x 26 to 54. A null key returns false.
     */
    public boolean intersectsChunk(final CandidateKey key) {
        if (key == null) {
            return false;
        }
        final double minX = key.blockX() - 6.0D;
        final double minY = key.blockY() - 6.0D;
        final double minZ = key.blockZ() - 6.0D;
        return intersectsAab(minX, minY, minZ, minX + 28.0D, minY + 28.0D, minZ + 28.0D);
    }

    /**
     * For each plane, evaluates the box corner furthest along the plane normal; if even that
     * corner gives zero or less, the whole box is outside. A box that only touches a plane is
     * therefore rejected, in keeping with the strict greater-than form.
     */
    public boolean intersectsAab(
            final double minX,
            final double minY,
            final double minZ,
            final double maxX,
            final double maxY,
            final double maxZ) {
        if (!hasPlanes()) {
            return true;
        }

        final double x0 = minX - cameraX;
        final double y0 = minY - cameraY;
        final double z0 = minZ - cameraZ;
        final double x1 = maxX - cameraX;
        final double y1 = maxY - cameraY;
        final double z1 = maxZ - cameraZ;

        for (int planeIndex = 0; planeIndex < PLANE_COUNT; planeIndex++) {
            final int offset = planeIndex * VALUES_PER_PLANE;
            final double a = planes[offset];
            final double b = planes[offset + 1];
            final double c = planes[offset + 2];
            final double d = planes[offset + 3];

            // Choosing max or min per axis by the sign of each coefficient finds the corner that
            // maximizes ax+by+cz without testing all eight.
            final double positiveX = a >= 0.0D ? x1 : x0;
            final double positiveY = b >= 0.0D ? y1 : y0;
            final double positiveZ = c >= 0.0D ? z1 : z0;
            if ((a * positiveX) + (b * positiveY) + (c * positiveZ) + d <= 0.0D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also tests the corner that minimizes each plane value. Example with a=1, b=c=d=0 and a box
     * spanning x -5 to 3 from the camera: the far corner gives 3, so not outside; the near corner
     * gives -5, so the result is INTERSECTING. Without planes it answers INTERSECTING, never
     * INSIDE.
     */
    public int classifyAab(
            final double minX,
            final double minY,
            final double minZ,
            final double maxX,
            final double maxY,
            final double maxZ) {
        if (!hasPlanes()) {
            return INTERSECTING;
        }

        final double x0 = minX - cameraX;
        final double y0 = minY - cameraY;
        final double z0 = minZ - cameraZ;
        final double x1 = maxX - cameraX;
        final double y1 = maxY - cameraY;
        final double z1 = maxZ - cameraZ;
        boolean fullyInside = true;

        for (int planeIndex = 0; planeIndex < PLANE_COUNT; planeIndex++) {
            final int offset = planeIndex * VALUES_PER_PLANE;
            final double a = planes[offset];
            final double b = planes[offset + 1];
            final double c = planes[offset + 2];
            final double d = planes[offset + 3];

            final double positiveX = a >= 0.0D ? x1 : x0;
            final double positiveY = b >= 0.0D ? y1 : y0;
            final double positiveZ = c >= 0.0D ? z1 : z0;
            if ((a * positiveX) + (b * positiveY) + (c * positiveZ) + d <= 0.0D) {
                // Returns at the first plane that excludes the box; later planes are not checked.
                return OUTSIDE;
            }

            final double negativeX = a >= 0.0D ? x0 : x1;
            final double negativeY = b >= 0.0D ? y0 : y1;
            final double negativeZ = c >= 0.0D ? z0 : z1;
            if ((a * negativeX) + (b * negativeY) + (c * negativeZ) + d <= 0.0D) {
                fullyInside = false;
            }
        }

        return fullyInside ? INSIDE : INTERSECTING;
    }
}
