package com.example.chandlersoptimizations.client.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * Dirty sections that still wait for catch-up, counted per grid column, per column section Y
 * (one mask bit each) and per ring around the discovery origin. A section is backlog when it is
 * dirty and not in the update queue at the moment it is tracked or scanned; it leaves the
 * backlog when consume is called after its rebuild. Main thread only.
 *
 * Column indices are grid slots, realZ * wide + realX with realX = floorMod(chunkX, wide), so a
 * renderer keeps its column and Y bit when the grid repositions it. Rings are
 * max(|chunkX - originX|, |chunkZ - originZ|) at the time a section is counted; an origin change
 * makes the whole state stale until the next rescan.
 */
public final class ColumnBacklogTracker {
    private static final int[] NO_COUNTS = new int[0];
    private static final CandidateKey[] NO_KEYS = new CandidateKey[0];

    /**
     * What one tracked renderer added, so consume removes exactly that. trackedIndex is the slot
     * in trackedEntries for swap removal.
     */
    private static final class Entry {
        private final ChunkRenderer renderer;
        private final int columnIndex;
        private final int chunkY;
        private final int ring;
        private int trackedIndex;

        private Entry(ChunkRenderer renderer, int columnIndex, int chunkY, int ring) {
            this.renderer = renderer;
            this.columnIndex = columnIndex;
            this.chunkY = chunkY;
            this.ring = ring;
        }
    }

    private final IdentityHashMap<ChunkRenderer, Entry> entries = new IdentityHashMap<>();
    private final ArrayList<Entry> trackedEntries = new ArrayList<>();
    private int[] columnCounts = NO_COUNTS;
    private int[] columnMasks = NO_COUNTS;
    private int[] ringCounts = NO_COUNTS;
    /**
     * Grid and origin the counts were built for. A call with anything else makes the state stale.
     */
    private ChunkRenderer[] layoutRenderers;
    private int layoutWide;
    private int layoutTall;
    private int layoutDeep;
    private int layoutOriginChunkX = Integer.MIN_VALUE;
    private int layoutOriginChunkZ = Integer.MIN_VALUE;
    private boolean layoutCatchupEnabled;
    /**
     * Starts true so the first refresh scans.
     */
    private boolean stale = true;
    private boolean scanExhaustedForView;

    /**
     * Forgets everything, including the exhausted mark; the next refresh rescans.
     */
    public void clear() {
        clearCounts();
        columnCounts = NO_COUNTS;
        columnMasks = NO_COUNTS;
        ringCounts = NO_COUNTS;
        layoutRenderers = null;
        layoutWide = 0;
        layoutTall = 0;
        layoutDeep = 0;
        layoutOriginChunkX = Integer.MIN_VALUE;
        layoutOriginChunkZ = Integer.MIN_VALUE;
        stale = true;
        scanExhaustedForView = false;
    }

    public void markDirty() {
        stale = true;
    }

    /**
     * The discovery origin moved or was cleared, so ring distances are stale. New dirty sections
     * are also picked up by the rescan this causes.
     */
    public void resetForDiscovery() {
        stale = true;
    }

    /**
     * Returns -1 without a grid, or when the grid slot for this column holds a renderer from a
     * different world column.
     */
    public int getColumnIndexAtChunkCoords(int chunkX, int chunkZ, ChunkRenderer[] renderers, int wide, int tall, int deep) {
        if (renderers == null || wide <= 0 || tall <= 0 || deep <= 0) {
            return -1;
        }
        int realX = Math.floorMod(chunkX, wide);
        int realZ = Math.floorMod(chunkZ, deep);
        // The bottom section of the column: (realZ * tall + 0) * wide + realX.
        long bottomIndex = ((long) realZ * tall) * wide + realX;
        if (bottomIndex >= renderers.length) {
            return -1;
        }
        ChunkRenderer renderer = renderers[(int) bottomIndex];
        if (renderer == null || renderer.posX >> 4 != chunkX || renderer.posZ >> 4 != chunkZ) {
            return -1;
        }
        return realZ * wide + realX;
    }

    public int getColumnBacklogMaskAtChunkCoords(int chunkX, int chunkZ, ChunkRenderer[] renderers, int wide, int tall, int deep) {
        int columnIndex = getColumnIndexAtChunkCoords(chunkX, chunkZ, renderers, wide, tall, deep);
        return columnIndex >= 0 && columnIndex < columnMasks.length ? columnMasks[columnIndex] : 0;
    }

    /**
     * 0 for -1 or any index outside the table.
     */
    public int countAt(int columnIndex) {
        return columnIndex >= 0 && columnIndex < columnCounts.length ? columnCounts[columnIndex] : 0;
    }

    /**
     * Adds one renderer. Returns true when the backlog changed, or when the call found the grid or
     * origin changed and left the state stale for the next refresh.
     */
    public boolean track(ChunkRenderer renderer, boolean innerRingCatchupEnabled, ChunkRenderer[] renderers,
                         int wide, int tall, int deep, int originChunkX, int originChunkZ,
                         RendererUpdateQueue updateQueue) {
        if (!innerRingCatchupEnabled || renderer == null) {
            return false;
        }
        if (!matchesLayout(true, renderers, wide, tall, deep, originChunkX, originChunkZ)) {
            boolean wasStale = stale;
            stale = true;
            return !wasStale;
        }
        if (entries.containsKey(renderer) || !isBacklog(renderer, updateQueue)) {
            return false;
        }
        return add(renderer);
    }

    /**
     * Removes one renderer after its rebuild, whatever its dirty flag says. Untracked renderers
     * are ignored.
     */
    public void consume(ChunkRenderer renderer, boolean innerRingCatchupEnabled, ChunkRenderer[] renderers,
                        int wide, int tall, int deep, int originChunkX, int originChunkZ,
                        RendererUpdateQueue updateQueue) {
        Entry entry = renderer != null ? entries.remove(renderer) : null;
        if (entry == null) {
            return;
        }
        removeTracked(entry);
        if (entry.columnIndex < columnCounts.length && --columnCounts[entry.columnIndex] <= 0) {
            columnCounts[entry.columnIndex] = 0;
            columnMasks[entry.columnIndex] = 0;
        } else if (entry.columnIndex < columnMasks.length && entry.chunkY < 32) {
            columnMasks[entry.columnIndex] &= ~(1 << entry.chunkY);
        }
        if (entry.ring >= 0 && entry.ring < ringCounts.length && ringCounts[entry.ring] > 0) {
            --ringCounts[entry.ring];
        }
    }

    /**
     * Rescans only when stale: after clear, markDirty or resetForDiscovery, or when the grid,
     * its size, the origin or the catch-up flag differ from the last scan.
     */
    public void refreshIfNeeded(boolean innerRingCatchupEnabled, ChunkRenderer[] renderers, int wide, int tall,
                                int deep, int originChunkX, int originChunkZ, RendererUpdateQueue updateQueue) {
        if (stale || !matchesLayout(innerRingCatchupEnabled, renderers, wide, tall, deep, originChunkX, originChunkZ)) {
            resync(innerRingCatchupEnabled, renderers, wide, tall, deep, originChunkX, originChunkZ, updateQueue);
        }
    }

    /**
     * Rebuilds every count from the grid. With catch-up off, or without a grid, the tables are
     * sized but empty.
     */
    public void resync(boolean innerRingCatchupEnabled, ChunkRenderer[] renderers, int wide, int tall, int deep,
                       int originChunkX, int originChunkZ, RendererUpdateQueue updateQueue) {
        clearCounts();
        boolean hasGrid = renderers != null && wide > 0 && tall > 0 && deep > 0;
        int columns = hasGrid && (long) wide * deep <= Integer.MAX_VALUE ? wide * deep : 0;
        columnCounts = columns > 0 ? new int[columns] : NO_COUNTS;
        columnMasks = columns > 0 ? new int[columns] : NO_COUNTS;
        // The table covers the grid's half extent, the farthest ring discovery visits.
        ringCounts = columns > 0 ? new int[Math.max(wide / 2, deep / 2) + 1] : NO_COUNTS;
        layoutRenderers = renderers;
        layoutWide = wide;
        layoutTall = tall;
        layoutDeep = deep;
        layoutOriginChunkX = originChunkX;
        layoutOriginChunkZ = originChunkZ;
        layoutCatchupEnabled = innerRingCatchupEnabled;
        stale = false;
        if (!innerRingCatchupEnabled || columns == 0) {
            return;
        }
        for (ChunkRenderer renderer : renderers) {
            if (renderer != null && !entries.containsKey(renderer) && isBacklog(renderer, updateQueue)) {
                add(renderer);
            }
        }
    }

    public boolean hasBacklogAtRadius(int radius) {
        return radius >= 0 && radius < ringCounts.length && ringCounts[radius] > 0;
    }

    public boolean isScanExhaustedForView() {
        return scanExhaustedForView;
    }

    public void markScanExhaustedForView() {
        scanExhaustedForView = true;
    }

    public void clearScanExhaustedForView() {
        scanExhaustedForView = false;
    }

    /**
     * Number of columns in the table, 0 before the first scan of a grid.
     */
    public int countLength() {
        return columnCounts.length;
    }

    public int ringCountLength() {
        return ringCounts.length;
    }

    /**
     * Keys at the renderers' current positions, in tracking order (changed by removals).
     */
    public CandidateKey[] snapshotTrackedCandidates() {
        if (trackedEntries.isEmpty()) {
            return NO_KEYS;
        }
        CandidateKey[] keys = new CandidateKey[trackedEntries.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = CandidateKey.fromRenderer(trackedEntries.get(i).renderer);
        }
        return keys;
    }

    private static boolean isBacklog(ChunkRenderer renderer, RendererUpdateQueue updateQueue) {
        return renderer.dirty && (updateQueue == null || !updateQueue.contains(renderer));
    }

    private boolean matchesLayout(boolean innerRingCatchupEnabled, ChunkRenderer[] renderers, int wide, int tall,
                                  int deep, int originChunkX, int originChunkZ) {
        return renderers == layoutRenderers
                && wide == layoutWide
                && tall == layoutTall
                && deep == layoutDeep
                && originChunkX == layoutOriginChunkX
                && originChunkZ == layoutOriginChunkZ
                && innerRingCatchupEnabled == layoutCatchupEnabled;
    }

    /**
     * Sections with Y outside the grid are not tracked. Y 32 and up are counted but get no mask
     * bit, since the mask holds 32 bits.
     */
    private boolean add(ChunkRenderer renderer) {
        int chunkX = renderer.posX >> 4;
        int chunkY = renderer.posY >> 4;
        int chunkZ = renderer.posZ >> 4;
        if (columnCounts.length == 0 || chunkY < 0 || chunkY >= layoutTall) {
            return false;
        }
        int columnIndex = Math.floorMod(chunkZ, layoutDeep) * layoutWide + Math.floorMod(chunkX, layoutWide);
        int ring = -1;
        if (layoutOriginChunkX != Integer.MIN_VALUE && layoutOriginChunkZ != Integer.MIN_VALUE) {
            long ringDistance = Math.max(Math.abs((long) chunkX - layoutOriginChunkX),
                    Math.abs((long) chunkZ - layoutOriginChunkZ));
            ring = ringDistance < ringCounts.length ? (int) ringDistance : -1;
        }
        Entry entry = new Entry(renderer, columnIndex, chunkY, ring);
        entry.trackedIndex = trackedEntries.size();
        trackedEntries.add(entry);
        entries.put(renderer, entry);
        ++columnCounts[columnIndex];
        if (chunkY < 32) {
            columnMasks[columnIndex] |= 1 << chunkY;
        }
        if (ring >= 0) {
            ++ringCounts[ring];
        }
        return true;
    }

    private void removeTracked(Entry entry) {
        int lastIndex = trackedEntries.size() - 1;
        Entry last = trackedEntries.remove(lastIndex);
        if (entry.trackedIndex < lastIndex) {
            trackedEntries.set(entry.trackedIndex, last);
            last.trackedIndex = entry.trackedIndex;
        }
    }

    private void clearCounts() {
        entries.clear();
        trackedEntries.clear();
        Arrays.fill(columnCounts, 0);
        Arrays.fill(columnMasks, 0);
        Arrays.fill(ringCounts, 0);
    }
}
