/*
 * Checks SquareRingCursor's walk over square rings of cells around an origin. The cursor starts at
 * offset (0, 0), then visits each ring of radius r through its 8 * r perimeter cells exactly once,
 * in the order given by the static helpers: a start step chosen from a view direction, plus
 * centred perimeter offsets. Other tests cover starting the walk on the column facing the view,
 * and how restart, next ring and reset change the radius.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SquareRingCursorTest {
    @Test
    void eachRingVisitsItsPerimeterOnceInTheCursorFreeOrder() {
        SquareRingCursor cursor = new SquareRingCursor();
        assertEquals(0, cursor.currentDx());
        assertEquals(0, cursor.currentDz());
        cursor.advance();
        for (int radius = 1; radius <= 4; radius++) {
            assertEquals(radius, cursor.radius());
            cursor.ensureRingStartStep(0.3D, -1.0D);
            int ringSize = SquareRingCursor.getRingSize(radius);
            int start = SquareRingCursor.getStartStep(radius, 0.3D, -1.0D);
            assertEquals(8 * radius, ringSize);
            Set<Long> seen = new HashSet<>();
            for (int index = 0; index < ringSize; index++) {
                // Reference step for the index-th visit. floorMod keeps it in 0..ringSize-1 even
                // when start plus the offset falls below zero or past the end of the ring.
                int step = Math.floorMod(start + SquareRingCursor.getCenteredPerimeterOffset(index), ringSize);
                int dx = cursor.currentDx();
                int dz = cursor.currentDz();
                assertEquals(SquareRingCursor.getDx(radius, step), dx);
                assertEquals(SquareRingCursor.getDz(radius, step), dz);
                // Chebyshev distance equal to the radius means the cell lies on the ring's
                // perimeter. For radius 2, (2, -1) passes but (1, 1) fails.
                assertEquals(radius, Math.max(Math.abs(dx), Math.abs(dz)));
                // dx fills the high 32 bits. dz is masked to the low 32 bits so a negative dz does
                // not sign-extend over dx; unmasked, dz = -1 would set every high bit.
                assertTrue(seen.add(((long) dx << 32) ^ (dz & 0xFFFFFFFFL)), "cell visited twice");
                cursor.advance();
            }
        }
        // Four full rings take 8 + 16 + 24 + 32 = 80 advances after the origin, leaving the cursor
        // on radius 5.
        assertEquals(5, cursor.radius());
    }

    @Test
    void ringWalkStartsAtTheColumnFacingTheViewAndAlternatesAroundIt() {
        SquareRingCursor cursor = new SquareRingCursor();
        cursor.setState(2, 0, -1);
        // With direction (-1.0, 0.1) the walk must begin at dx = -2, dz = 0. The next cells step
        // one to one side and then the same distance to the other.
        cursor.ensureRingStartStep(-1.0D, 0.1D);
        assertEquals(-2, cursor.currentDx());
        assertEquals(0, cursor.currentDz());
        cursor.advance();
        int firstNeighbourDz = cursor.currentDz();
        cursor.advance();
        assertEquals(-2, cursor.currentDx());
        assertEquals(-firstNeighbourDz, cursor.currentDz());
        assertEquals(1, Math.abs(firstNeighbourDz));
    }

    @Test
    void restartAndResetKeepOrDropTheFrontier() {
        SquareRingCursor cursor = new SquareRingCursor();
        cursor.setState(3, 5, 7);
        // Restart keeps radius 3 but sets the phase step to 0 and the ring start to -1, as
        // asserted. advanceToNextRing then moves to 4, and reset drops back to radius 0.
        cursor.restartAtCurrentFrontier();
        assertEquals(3, cursor.radius());
        assertEquals(0, cursor.phaseStep());
        assertEquals(-1, cursor.ringStartStep());
        cursor.advanceToNextRing();
        assertEquals(4, cursor.radius());
        cursor.reset();
        assertEquals(0, cursor.radius());
    }
}
