/*
 * Checks the frustum snapshot, which keeps a camera position and six planes given as 24 doubles,
 * four per plane. World-space boxes are shifted by the captured camera before they are tested
 * against the planes. classifyAab reports INSIDE, INTERSECTING or OUTSIDE, and intersectsChunk
 * tests a chunk's box padded by six blocks.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrustumSnapshotTest {
    /**
     * A camera-relative cube -10..10 on each axis, seen from a camera at x = 100.
     */
    private static double[] cubePlanes() {
        // Each group of four is a, b, c, d; for example x + 10 ≥ 0 and -x + 10 ≥ 0 bound x to
        // -10..10.
        return new double[] {
                1, 0, 0, 10, -1, 0, 0, 10,
                0, 1, 0, 10, 0, -1, 0, 10,
                0, 0, 1, 10, 0, 0, -1, 10};
    }

    @Test
    void withoutPlanesEveryBoxPassesButNoneIsInside() {
        // With no planes, every box counts as intersecting, even one a million blocks away, and
        // none is classified as inside.
        FrustumSnapshot snapshot = FrustumSnapshot.unavailable(0, 0, 0, 0.5F);
        assertFalse(snapshot.hasPlanes());
        assertTrue(snapshot.intersectsAab(1e6, 1e6, 1e6, 1e6 + 1, 1e6 + 1, 1e6 + 1));
        assertEquals(FrustumSnapshot.INTERSECTING, snapshot.classifyAab(-1, -1, -1, 1, 1, 1));
    }

    @Test
    void boxesAreTestedRelativeToTheCapturedCamera() {
        FrustumSnapshot snapshot = FrustumSnapshot.of(100, 0, 0, 1.0F, cubePlanes());
        // Shifted by the camera's x of 100: 95..105 becomes -5..5 (inside), 105..115 becomes 5..15
        // (crosses 10), and 111..120 becomes 11..20 (outside).
        assertEquals(FrustumSnapshot.INSIDE, snapshot.classifyAab(95, -5, -5, 105, 5, 5));
        assertEquals(FrustumSnapshot.INTERSECTING, snapshot.classifyAab(105, -5, -5, 115, 5, 5));
        assertEquals(FrustumSnapshot.OUTSIDE, snapshot.classifyAab(111, -5, -5, 120, 5, 5));
        assertTrue(snapshot.intersectsAab(105, -5, -5, 115, 5, 5));
        // A box that only touches a plane counts as outside.
        assertFalse(snapshot.intersectsAab(110, -5, -5, 120, 5, 5));
        assertEquals(FrustumSnapshot.OUTSIDE, snapshot.classifyAab(110, -5, -5, 120, 5, 5));
    }

    @Test
    void chunkBoxReachesSixBlocksBeyondTheSection() {
        FrustumSnapshot snapshot = FrustumSnapshot.of(100, 0, 0, 1.0F, cubePlanes());
        // Chunk 7 starts at block 112; its box starts at 106, inside x < 110.
        assertTrue(snapshot.intersectsChunk(CandidateKey.of(7, 0, 0)));
        // Chunk 8 starts at block 128, so its box starts at 122, or 22 relative to the camera,
        // beyond 10; a null key never intersects.
        assertFalse(snapshot.intersectsChunk(CandidateKey.of(8, 0, 0)));
        assertFalse(snapshot.intersectsChunk(null));
    }

    @Test
    void planesAreCopiedAndMustBeComplete() {
        double[] planes = cubePlanes();
        FrustumSnapshot snapshot = FrustumSnapshot.of(0, 0, 0, 0.0F, planes);
        // Changing the caller's array afterwards leaves the snapshot's plane 0 d at 10; an array
        // of 23 values is rejected.
        planes[3] = -100;
        assertEquals(10.0D, snapshot.planeValue(0, 3));
        assertTrue(snapshot.intersectsAab(-1, -1, -1, 1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> FrustumSnapshot.of(0, 0, 0, 0.0F, new double[23]));
    }
}
