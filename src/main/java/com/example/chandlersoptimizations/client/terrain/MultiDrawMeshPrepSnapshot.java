/*
 * Immutable input for one mesh preparation pass: a generation number and world epoch, a world
 * snapshot, the X and Z translation, lightmap settings and a consumption flag. blockCount and
 * blockIdAt pass straight through to the snapshot's core block data, so callers can walk ids from
 * 0 to blockCount minus one. The constructor takes the world snapshot as given without a null
 * check, and both of these calls need it to be non-null.
 */
package com.example.chandlersoptimizations.client.terrain;

final class MultiDrawMeshPrepSnapshot {
    private final long generation;
    private final long worldEpoch;
    private final MultiDrawWorldSnapshot worldSnapshot;
    private final int translationX;
    private final int translationZ;
    private final boolean lightmapEnabled;
    private final int initialLightmapCoordinate;
    private final boolean consumption;

    MultiDrawMeshPrepSnapshot(
            long generation,
            long worldEpoch,
            MultiDrawWorldSnapshot worldSnapshot,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate,
            boolean consumption
    ) {
        this.generation = generation;
        this.worldEpoch = worldEpoch;
        this.worldSnapshot = worldSnapshot;
        this.translationX = translationX;
        this.translationZ = translationZ;
        this.lightmapEnabled = lightmapEnabled;
        this.initialLightmapCoordinate = initialLightmapCoordinate;
        this.consumption = consumption;
    }

    long generation() {
        return this.generation;
    }

    long worldEpoch() {
        return this.worldEpoch;
    }

    int blockCount() {
        return this.worldSnapshot.coreBlockCount();
    }

    int blockIdAt(int index) {
        return this.worldSnapshot.coreBlockIdAt(index);
    }

    MultiDrawWorldSnapshot worldSnapshot() {
        return this.worldSnapshot;
    }

    int translationX() {
        return this.translationX;
    }

    int translationZ() {
        return this.translationZ;
    }

    boolean lightmapEnabled() {
        return this.lightmapEnabled;
    }

    int initialLightmapCoordinate() {
        return this.initialLightmapCoordinate;
    }

    boolean consumption() {
        return this.consumption;
    }
}
