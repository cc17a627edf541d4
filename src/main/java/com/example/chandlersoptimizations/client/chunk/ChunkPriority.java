package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.core.util.phys.Vec3;

/**
 * View-direction rules shared by main-thread discovery and the async planner.
 */
public final class ChunkPriority {
    /**
     * Movement below 0.01 block (squared 1e-4) between passes is treated as standing still.
     */
    private static final double CAMERA_MOVE_EPSILON_SQ = 1.0E-4D;
    /**
     * About 0.2 degrees of turn between passes; smaller changes are float noise.
     */
    private static final double VIEW_CHANGE_EPSILON_SQ = 1.0E-5D;
    /**
     * Columns within 120 degrees of the horizontal view pass the catch-up test (cos 120 = -0.5).
     * The cone is wider than the field of view because columns beside the camera are still seen
     * at their near edge.
     */
    private static final double CATCHUP_CONE_MIN_COS = -0.5D;
    private static final double MIN_HORIZONTAL_VIEW_SQ = 1.0E-6D;

    private ChunkPriority() {
    }

    /**
     * One full lap of the grid, or the cone's share of it (two thirds, rounded up) when frustum
     * priority filters columns by view. Never below 1.
     */
    public static int getCatchupScanLimit(boolean buildFrustumPriority, Vec3 viewVector, int totalColumns) {
        int columns = Math.max(1, totalColumns);
        if (!buildFrustumPriority || viewVector == null || !hasHorizontalView(viewVector.x, viewVector.z)) {
            return columns;
        }
        return (int) Math.max(1L, (columns * 2L + 2L) / 3L);
    }

    /**
     * Without frustum priority every column is scanned. With it, the origin ring and the eight
     * columns around it always pass; farther columns pass when their direction is within the
     * catch-up cone around the horizontal view. A vertical or missing view passes everything.
     */
    public static boolean shouldScanCatchupColumn(boolean buildFrustumPriority, int dx, int dz, double viewX, double viewZ) {
        if (!buildFrustumPriority || Math.max(Math.abs(dx), Math.abs(dz)) <= 1 || !hasHorizontalView(viewX, viewZ)) {
            return true;
        }
        double dot = dx * viewX + dz * viewZ;
        double lengths = Math.sqrt(((double) dx * dx + (double) dz * dz) * (viewX * viewX + viewZ * viewZ));
        return dot >= CATCHUP_CONE_MIN_COS * lengths;
    }

    /**
     * True with no previous state (any last value NaN) or when position or view changed by more
     * than float noise since the last pass. A null camera or view reports no movement.
     */
    public static boolean hasDiscoveryCameraMoved(ICamera camera, double partialTick, Vec3 viewVector,
                                                  double lastCameraX, double lastCameraY, double lastCameraZ,
                                                  double lastViewX, double lastViewY, double lastViewZ) {
        if (Double.isNaN(lastCameraX) || Double.isNaN(lastCameraY) || Double.isNaN(lastCameraZ)
                || Double.isNaN(lastViewX) || Double.isNaN(lastViewY) || Double.isNaN(lastViewZ)) {
            return true;
        }
        if (camera == null || viewVector == null) {
            return false;
        }
        double dx = camera.getX((float) partialTick) - lastCameraX;
        double dy = camera.getY((float) partialTick) - lastCameraY;
        double dz = camera.getZ((float) partialTick) - lastCameraZ;
        if (dx * dx + dy * dy + dz * dz > CAMERA_MOVE_EPSILON_SQ) {
            return true;
        }
        double vx = viewVector.x - lastViewX;
        double vy = viewVector.y - lastViewY;
        double vz = viewVector.z - lastViewZ;
        return vx * vx + vy * vy + vz * vz > VIEW_CHANGE_EPSILON_SQ;
    }

    /**
     * The stored priority component, or the fallback view's when none is stored (NaN). 0 when
     * neither exists.
     */
    public static double getPriorityViewX(double priorityViewX, Vec3 fallbackViewVector) {
        if (!Double.isNaN(priorityViewX)) {
            return priorityViewX;
        }
        return fallbackViewVector != null ? fallbackViewVector.x : 0.0D;
    }

    public static double getPriorityViewZ(double priorityViewZ, Vec3 fallbackViewVector) {
        if (!Double.isNaN(priorityViewZ)) {
            return priorityViewZ;
        }
        return fallbackViewVector != null ? fallbackViewVector.z : 0.0D;
    }

    private static boolean hasHorizontalView(double viewX, double viewZ) {
        double lengthSq = viewX * viewX + viewZ * viewZ;
        return lengthSq > MIN_HORIZONTAL_VIEW_SQ && !Double.isInfinite(lengthSq);
    }
}
