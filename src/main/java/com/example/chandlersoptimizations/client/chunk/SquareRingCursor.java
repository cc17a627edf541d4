package com.example.chandlersoptimizations.client.chunk;

/**
 * Walks square rings of columns outward from an origin. Ring r holds the 8r columns at Chebyshev
 * distance r (radius 0 is the origin alone). Within a ring the walk starts at the step facing the
 * view and alternates outward from it: start, +1, -1, +2, -2, ... so columns nearer the view
 * direction come first. The radius grows without bound; callers wrap it.
 *
 * Perimeter steps of ring r (r > 0) run counter-clockwise seen from above with +Z down:
 * steps 0..2r-1 are the +X side (dz from -r+1 to r), then the +Z side (dx from r-1 to -r), the
 * -X side (dz from r-1 to -r) and the -Z side (dx from -r+1 to r).
 */
public final class SquareRingCursor {
    /**
     * Marks a ring start that must be recomputed by ensureRingStartStep.
     */
    private static final int NO_RING_START = -1;

    private int radius;
    private int phaseStep;
    private int ringStartStep = NO_RING_START;

    public int radius() {
        return radius;
    }

    /**
     * Index in the current ring's walk, 0 to getRingSize(radius) - 1.
     */
    public int phaseStep() {
        return phaseStep;
    }

    /**
     * -1 while no start is set for the current ring.
     */
    public int ringStartStep() {
        return ringStartStep;
    }

    /**
     * Adopts a saved position. A negative radius becomes 0, the phase is clamped into the ring and
     * a start outside the ring counts as unset.
     */
    public void setState(int radius, int phaseStep, int ringStartStep) {
        this.radius = Math.max(0, radius);
        int ringSize = getRingSize(this.radius);
        this.phaseStep = phaseStep < 0 ? 0 : Math.min(phaseStep, ringSize - 1);
        this.ringStartStep = ringStartStep >= 0 && ringStartStep < ringSize ? ringStartStep : NO_RING_START;
    }

    public void ensureRingStartStep(double viewX, double viewZ) {
        if (ringStartStep == NO_RING_START) {
            ringStartStep = getStartStep(radius, viewX, viewZ);
        }
    }

    public int currentDx() {
        return getDx(radius, currentStep());
    }

    public int currentDz() {
        return getDz(radius, currentStep());
    }

    /**
     * Past the last step of a ring the cursor moves to the next ring.
     */
    public void advance() {
        if (++phaseStep >= getRingSize(radius)) {
            advanceToNextRing();
        }
    }

    public void advanceToNextRing() {
        if (radius < Integer.MAX_VALUE) {
            ++radius;
        }
        phaseStep = 0;
        ringStartStep = NO_RING_START;
    }

    public void reset() {
        radius = 0;
        phaseStep = 0;
        ringStartStep = NO_RING_START;
    }

    /**
     * Keeps the radius and walks the current ring again from a fresh start step.
     */
    public void restartAtCurrentFrontier() {
        phaseStep = 0;
        ringStartStep = NO_RING_START;
    }

    /**
     * The next ensureRingStartStep picks the start from the new view. The phase is kept, so the
     * rest of the ring continues around the new start.
     */
    public void invalidateRingStart() {
        ringStartStep = NO_RING_START;
    }

    /**
     * An unset start walks from step 0.
     */
    private int currentStep() {
        int ringSize = getRingSize(radius);
        int start = ringStartStep == NO_RING_START ? 0 : ringStartStep;
        return Math.floorMod(start + getCenteredPerimeterOffset(phaseStep), ringSize);
    }

    /**
     * 1 for radius 0, otherwise 8 * radius (8 for radius 1, 16 for radius 2).
     */
    public static int getRingSize(int radius) {
        if (radius <= 0) {
            return 1;
        }
        return radius > Integer.MAX_VALUE / 8 ? Integer.MAX_VALUE : radius * 8;
    }

    /**
     * Offset of walk index i from the ring start: 0, 1, -1, 2, -2, ... For an even ring size n
     * the indices 0..n-1 reach every step exactly once.
     */
    public static int getCenteredPerimeterOffset(int ringIndex) {
        if (ringIndex <= 0) {
            return 0;
        }
        return (ringIndex & 1) != 0 ? (ringIndex + 1) >> 1 : -(ringIndex >> 1);
    }

    /**
     * The step whose column lies in the horizontal view direction: the view is scaled onto the
     * ring's square and rounded to the nearest column. With no usable view (zero or NaN) the
     * start is step 0. Example: radius 2 and view (1, 0) give column (2, 0), step 1.
     */
    public static int getStartStep(int radius, double viewX, double viewZ) {
        if (radius <= 0) {
            return 0;
        }
        double extent = Math.max(Math.abs(viewX), Math.abs(viewZ));
        if (!(extent > 1.0E-9D) || Double.isInfinite(extent)) {
            return 0;
        }
        int dx = clamp((int) Math.round(viewX / extent * radius), radius);
        int dz = clamp((int) Math.round(viewZ / extent * radius), radius);
        // Rounding keeps the larger component at +-radius, so the column is on the ring.
        if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
            if (Math.abs(viewX) >= Math.abs(viewZ)) {
                dx = viewX < 0.0D ? -radius : radius;
            } else {
                dz = viewZ < 0.0D ? -radius : radius;
            }
        }
        return getStep(radius, dx, dz);
    }

    public static int getDx(int radius, int ringStep) {
        if (radius <= 0) {
            return 0;
        }
        int side = 2 * radius;
        int step = Math.floorMod(ringStep, getRingSize(radius));
        if (step < side) {
            return radius;
        }
        if (step < 2 * side) {
            return radius - 1 - (step - side);
        }
        if (step < 3 * side) {
            return -radius;
        }
        return -radius + 1 + (step - 3 * side);
    }

    public static int getDz(int radius, int ringStep) {
        if (radius <= 0) {
            return 0;
        }
        int side = 2 * radius;
        int step = Math.floorMod(ringStep, getRingSize(radius));
        if (step < side) {
            return -radius + 1 + step;
        }
        if (step < 2 * side) {
            return radius;
        }
        if (step < 3 * side) {
            return radius - 1 - (step - 2 * side);
        }
        return -radius;
    }

    /**
     * Inverse of getDx/getDz for a column on ring radius.
     */
    private static int getStep(int radius, int dx, int dz) {
        if (dx == radius && dz > -radius) {
            return dz + radius - 1;
        }
        if (dz == radius) {
            return 2 * radius + (radius - 1 - dx);
        }
        if (dx == -radius) {
            return 4 * radius + (radius - 1 - dz);
        }
        return 6 * radius + (dx + radius - 1);
    }

    private static int clamp(int value, int radius) {
        return value < -radius ? -radius : (value > radius ? radius : value);
    }
}
