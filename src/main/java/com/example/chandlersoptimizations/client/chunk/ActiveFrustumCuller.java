/*
 * Groups chunk renderers into cubic cells 64 blocks on a side and keeps one padded bounding box
 * per cell, so one frustum test can show or hide a whole cell; only cells the frustum cuts fall
 * back to a box test per renderer. add and remove keep the cell index current and bump a
 * generation counter. cull refreshes cell snapshots and may hand the odd-indexed cells to a single
 * background thread while the caller handles the even ones. It then applies the thread's results,
 * or recomputes those cells on timeout or failure, and returns counts and timings as a CullResult.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.ChunkRendererMultiDraw;

/**
 * Maintains the active chunk renderer working set and applies one main-client
 * frustum snapshot to it. The optional worker only computes tested AABBs; all
 * renderer/list mutations remain on the calling thread.
 */
public final class ActiveFrustumCuller {
    private static final int CELL_SECTION_SHIFT = 2;
    /**
     * A cell spans 1 << (4 + 2) = 64 blocks per axis; block coordinates are floor-divided by 64 to
     * get cell coordinates.
     */
    private static final int CELL_BLOCK_SHIFT = 4 + CELL_SECTION_SHIFT;
    /**
     * Each cell coordinate keeps its low 21 bits so that all three fit side by side in one long
     * key.
     */
    private static final int CELL_COORD_MASK = (1 << 21) - 1;
    /**
     * Below this many cells the whole pass runs on the calling thread, because splitting it would
     * not pay for the handoff.
     */
    private static final int WORKER_MIN_CELLS = 32;
    /**
     * The longest time cull blocks waiting for the worker, 500000 ns by default. Long.getLong
     * falls back to that default when the property is absent or unparseable, and negative values
     * are clamped to zero.
     */
    private static final long WORKER_WAIT_NANOS =
            Math.max(0L, Long.getLong("chandlersoptimizations.activeFrustumWorkerWaitNanos", 500_000L).longValue());

    /**
     * Finds the existing cell for a packed key when a renderer is added.
     */
    private final Map<Long, Cell> cellsByKey = new HashMap<Long, Cell>();
    /**
     * Identity map from renderer to its cell; it also decides membership, so adding the same
     * renderer twice is ignored and removal finds the cell without a search.
     */
    private final IdentityHashMap<ChunkRenderer, Cell> rendererCells = new IdentityHashMap<ChunkRenderer, Cell>();
    /**
     * Dense list of live cells; each Cell.index must equal its position here, which the
     * swap-remove in remove maintains.
     */
    private final ArrayList<Cell> cells = new ArrayList<Cell>();
    private final Worker worker = new Worker();

    /**
     * Array copy of cells handed to the worker; it is replaced, never edited in place, so a task
     * already submitted keeps a stable array.
     */
    private Cell[] cachedCells = new Cell[0];
    private boolean cachedCellsDirty = false;
    /**
     * Bumped on every change to the working set; worker tasks carry the value at submit time and
     * await only accepts a result with the same value.
     */
    private long generation = 0L;

    /**
     * Drops every cell and renderer; renderer visibility flags are left as they are.
     */
    public void reset() {
        this.cellsByKey.clear();
        this.rendererCells.clear();
        this.cells.clear();
        this.cachedCells = new Cell[0];
        this.cachedCellsDirty = false;
        // Bumping the generation makes any task still running on the worker fail the generation
        // check when it finishes.
        this.generation++;
        // A result the worker already finished is thrown away so the next cull does not count it
        // as stale.
        this.worker.discardCompleted();
    }

    /**
     * A null or already-registered renderer is ignored; otherwise it joins the cell containing its
     * position, and a new cell is created when none exists.
     */
    public void add(ChunkRenderer renderer) {
        if (renderer == null || this.rendererCells.containsKey(renderer)) {
            return;
        }
        // The key comes from the renderer's position at add time, so a renderer whose position
        // later changes stays in its original cell.
        long key = cellKey(renderer.posX, renderer.posY, renderer.posZ);
        Cell cell = this.cellsByKey.get(key);
        if (cell == null) {
            cell = new Cell(key, this.cells.size());
            this.cellsByKey.put(key, cell);
            this.cells.add(cell);
            // Only a new cell changes the cell array; adding to an existing cell just marks that
            // cell's snapshot dirty.
            this.cachedCellsDirty = true;
        }
        cell.add(renderer);
        this.rendererCells.put(renderer, cell);
        this.generation++;
    }

    /**
     * Unknown renderers are ignored. A cell left empty is deleted by moving the last cell into its
     * slot, which keeps the list dense without shifting. With cells [A, B, C], removing B's last
     * renderer gives lastIndex 2, puts C at index 1 and sets C.index to 1, leaving [A, C]. When
     * the emptied cell is already last it is simply dropped.
     */
    public void remove(ChunkRenderer renderer) {
        Cell cell = this.rendererCells.remove(renderer);
        if (cell == null) {
            return;
        }
        cell.remove(renderer);
        if (cell.renderers.isEmpty()) {
            this.cellsByKey.remove(Long.valueOf(cell.key));
            int lastIndex = this.cells.size() - 1;
            Cell last = this.cells.remove(lastIndex);
            if (cell.index < lastIndex) {
                this.cells.set(cell.index, last);
                last.index = cell.index;
            }
            this.cachedCellsDirty = true;
        }
        this.generation++;
    }

    /**
     * Without a frustum or its planes, nothing is changed and an unavailable result is returned.
     * Otherwise every cell is classified once and every renderer's visible flag is set to match.
     */
    public CullResult cull(FrustumSnapshot frustum, boolean occlusionEnabled) {
        if (frustum == null || !frustum.hasPlanes()) {
            return CullResult.unavailable();
        }

        // Rebuilds any dirty snapshots before the worker sees them, because the worker reads
        // Cell.snapshot directly.
        Cell[] activeCells = getCells();
        MutableStats stats = new MutableStats();
        stats.activeRenderers = this.rendererCells.size();

        // A result still waiting here belongs to an earlier call whose await timed out. It is
        // discarded and its worker time is reported as wasted.
        WorkerResult staleWorkerResult = this.worker.discardCompleted();
        if (staleWorkerResult != null) {
            stats.workerStale = 1;
            stats.workerWastedNanos = staleWorkerResult.workerNanos;
        }

        long mainStartNanos = System.nanoTime();
        long taskGeneration = this.generation;
        // submit refuses while the worker still holds or runs an earlier task. In that case all
        // cells are handled here instead.
        boolean workerSubmitted = activeCells.length >= WORKER_MIN_CELLS
                && this.worker.submit(taskGeneration, activeCells, frustum);

        if (workerSubmitted) {
            stats.workerSubmitted = 1;
            // Even cells are handled here while the worker classifies the odd ones.
            for (int index = 0; index < activeCells.length; index += 2) {
                processCellSynchronously(activeCells[index], frustum, occlusionEnabled, stats);
            }
            long waitStartNanos = System.nanoTime();
            // Waiting starts only after the even cells are done, so the worker's time overlaps the
            // caller's work.
            WorkerResult workerResult = this.worker.await(taskGeneration, WORKER_WAIT_NANOS);
            stats.workerWaitNanos = System.nanoTime() - waitStartNanos;

            // The result's arrays are the worker's reusable buffers and are read only here, before
            // the next submit can overwrite them.
            if (workerResult != null && workerResult.success) {
                stats.workerCompleted = 1;
                stats.workerNanos = workerResult.workerNanos;
                stats.cellsChecked += workerResult.cellsChecked;
                stats.sectionTests += workerResult.sectionTests;
                for (int index = 1; index < activeCells.length; index += 2) {
                    applyWorkerCell(activeCells[index], workerResult, index, occlusionEnabled, frustum, stats);
                }
            } else {
                // On timeout, failure or interrupt, the odd cells are recomputed here, so every
                // cell is still applied in this call.
                stats.workerFallback = 1;
                for (int index = 1; index < activeCells.length; index += 2) {
                    processCellSynchronously(activeCells[index], frustum, occlusionEnabled, stats);
                }
            }
        } else {
            // A fallback is counted only when the worker was worth using but refused the task, for
            // example while it is still busy.
            stats.workerFallback = activeCells.length >= WORKER_MIN_CELLS ? 1 : 0;
            for (Cell cell : activeCells) {
                processCellSynchronously(cell, frustum, occlusionEnabled, stats);
            }
        }

        // Time spent blocked in await is subtracted, so mainNanos counts only culling work done on
        // this thread.
        stats.mainNanos = System.nanoTime() - mainStartNanos - stats.workerWaitNanos;
        return stats.build();
    }

    /**
     * Returns true only when the flag actually changes, which callers use to count visibility
     * changes. A multi-draw renderer also notifies its terrain renderer, when it has one, so that
     * renderer can react to the change.
     */
    public static boolean updateRendererVisibility(ChunkRenderer renderer, boolean visible) {
        if (renderer == null || renderer.visible == visible) {
            return false;
        }
        renderer.visible = visible;
        // Casting through Object lets the instanceof check and the cast compile however the two
        // types are declared to relate.
        if ((Object) renderer instanceof ChunkRendererMultiDraw) {
            ChunkRendererMultiDraw multiDraw = (ChunkRendererMultiDraw) (Object) renderer;
            if (multiDraw.terrainRenderer != null) {
                multiDraw.terrainRenderer.chunkVisibilityChanged(multiDraw);
            }
        }
        return true;
    }

    /**
     * Tests one renderer against the same padded box the cells use, from pos - 6 to pos + 22 on
     * each axis, which is 28 blocks wide and centered on pos + 8. A null renderer or frustum gives
     * false.
     */
    public static boolean testRenderer(FrustumSnapshot frustum, ChunkRenderer renderer) {
        return renderer != null
                && frustum != null
                && frustum.intersectsAab(
                        renderer.posX - 6.0D,
                        renderer.posY - 6.0D,
                        renderer.posZ - 6.0D,
                        renderer.posX + 22.0D,
                        renderer.posY + 22.0D,
                        renderer.posZ + 22.0D);
    }

    /**
     * Reuses the cached array until the cell list changes. Snapshots are still checked on every
     * call, but a clean cell returns at once.
     */
    private Cell[] getCells() {
        if (this.cachedCellsDirty) {
            this.cachedCells = this.cells.toArray(new Cell[this.cells.size()]);
            this.cachedCellsDirty = false;
        }
        for (Cell cell : this.cachedCells) {
            cell.ensureSnapshot();
        }
        return this.cachedCells;
    }

    /**
     * Tests the cell's union box once. Only a result of INTERSECTING costs one box test per
     * renderer; any other result is applied to every renderer in the cell alike.
     */
    private void processCellSynchronously(
            Cell cell,
            FrustumSnapshot frustum,
            boolean occlusionEnabled,
            MutableStats stats) {
        CellSnapshot snapshot = cell.snapshot;
        int classification = frustum.classifyAab(
                snapshot.minX,
                snapshot.minY,
                snapshot.minZ,
                snapshot.maxX,
                snapshot.maxY,
                snapshot.maxZ);
        stats.cellsChecked++;

        if (classification == FrustumSnapshot.INTERSECTING) {
            stats.sectionTests += snapshot.renderers.length;
            applyBoundaryCell(cell, snapshot, null, frustum, occlusionEnabled, stats);
        } else {
            applyUniformCell(cell, snapshot, classification, occlusionEnabled, frustum, stats);
        }
    }

    /**
     * Applies the worker's work for one odd cell: its stored classification and, for a cut cell,
     * its per-renderer visibility bytes, both indexed by the cell's position in the array the task
     * was given.
     */
    private void applyWorkerCell(
            Cell cell,
            WorkerResult result,
            int cellIndex,
            boolean occlusionEnabled,
            FrustumSnapshot frustum,
            MutableStats stats) {
        CellSnapshot snapshot = cell.snapshot;
        int classification = result.cellClassifications[cellIndex];
        if (classification == FrustumSnapshot.INTERSECTING) {
            applyBoundaryCell(cell, snapshot, result.sectionVisibility[cellIndex], frustum, occlusionEnabled, stats);
        } else {
            applyUniformCell(cell, snapshot, classification, occlusionEnabled, frustum, stats);
        }
    }

    /**
     * Any classification other than INSIDE hides every renderer in the cell.
     */
    private void applyUniformCell(
            Cell cell,
            CellSnapshot snapshot,
            int classification,
            boolean occlusionEnabled,
            FrustumSnapshot frustum,
            MutableStats stats) {
        boolean visible = classification == FrustumSnapshot.INSIDE;
        if (visible) {
            stats.cellsInside++;
        } else {
            stats.cellsOutside++;
        }
        // Renderers settled by the single cell test, with no box test of their own.
        stats.coarseSections += snapshot.renderers.length;

        // When the cell already has this classification applied and its snapshot has not changed
        // since, the renderer flags already match and the loop is skipped.
        boolean classificationChanged = cell.appliedUniformClassification != classification;
        if (classificationChanged) {
            for (ChunkRenderer renderer : snapshot.renderers) {
                if (updateRendererVisibility(renderer, visible)) {
                    stats.visibilityChanges++;
                }
            }
            // 0 means no uniform result is in force. Boundary passes and snapshot rebuilds reset
            // it to 0, so the next uniform pass rewrites every renderer.
            cell.appliedUniformClassification = classification;
        }

        if (!visible) {
            return;
        }

        // Without occlusion, counts come from the snapshot's precomputed totals, and the farthest
        // distance is an upper bound taken from the box of renderer centers instead of a loop over
        // renderers.
        if (!occlusionEnabled) {
            stats.visibleRenderers += snapshot.renderers.length;
            stats.visibleBelowY128 += snapshot.belowY128Count;
            stats.farthestVisibleDistanceSq = Math.max(
                    stats.farthestVisibleDistanceSq,
                    snapshot.farthestCenterDistanceSq(frustum.cameraX(), frustum.cameraY(), frustum.cameraZ()));
            return;
        }

        // With occlusion, a renderer inside the frustum is counted only if its occlusionVisible
        // flag is set. Its visible flag was still set above.
        for (ChunkRenderer renderer : snapshot.renderers) {
            if (renderer.occlusionVisible) {
                recordVisibleRenderer(renderer, frustum, stats);
            }
        }
    }

    /**
     * With worker bytes available, each renderer takes its precomputed answer; otherwise it is
     * boxed from the snapshot's stored position and tested.
     */
    private void applyBoundaryCell(
            Cell cell,
            CellSnapshot snapshot,
            byte[] workerVisibility,
            FrustumSnapshot frustum,
            boolean occlusionEnabled,
            MutableStats stats) {
        stats.cellsBoundary++;
        // A mixed result was written, so the next uniform classification of this cell must reapply
        // every renderer.
        cell.appliedUniformClassification = 0;
        for (int index = 0; index < snapshot.renderers.length; index++) {
            ChunkRenderer renderer = snapshot.renderers[index];
            boolean visible;
            // The worker's byte array may be longer than the renderer list because its buffers are
            // reused. A missing or shorter array makes the loop test directly instead.
            if (workerVisibility != null && index < workerVisibility.length) {
                visible = workerVisibility[index] != 0;
            } else {
                // positions holds x, y, z triples, so renderer i starts at offset 3 * i.
                int positionOffset = index * 3;
                int posX = snapshot.positions[positionOffset];
                int posY = snapshot.positions[positionOffset + 1];
                int posZ = snapshot.positions[positionOffset + 2];
                visible = frustum.intersectsAab(
                        posX - 6.0D,
                        posY - 6.0D,
                        posZ - 6.0D,
                        posX + 22.0D,
                        posY + 22.0D,
                        posZ + 22.0D);
            }

            if (updateRendererVisibility(renderer, visible)) {
                stats.visibilityChanges++;
            }
            // Visibility is written whatever the occlusion state; occlusion only decides whether
            // the renderer is counted in the stats.
            if (visible && (!occlusionEnabled || renderer.occlusionVisible)) {
                recordVisibleRenderer(renderer, frustum, stats);
            }
        }
    }

    /**
     * Counts one shown renderer and raises the farthest squared distance from the camera to its
     * center, which is its position plus 8 on each axis.
     */
    private void recordVisibleRenderer(ChunkRenderer renderer, FrustumSnapshot frustum, MutableStats stats) {
        stats.visibleRenderers++;
        if (renderer.posY < 128) {
            stats.visibleBelowY128++;
        }
        double deltaX = renderer.posX + 8.0D - frustum.cameraX();
        double deltaY = renderer.posY + 8.0D - frustum.cameraY();
        double deltaZ = renderer.posZ + 8.0D - frustum.cameraZ();
        double distanceSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        if (distanceSq > stats.farthestVisibleDistanceSq) {
            stats.farthestVisibleDistanceSq = distanceSq;
        }
    }

    /**
     * Cell coordinates are floor-divided, so negatives round down. Block (-1, 70, 130) gives cell
     * (-1, 1, 2). The key is then (0x1FFFFF << 42) | (1 << 21) | 2, because -1 masked to 21 bits
     * is all ones.
     */
    private static long cellKey(int blockX, int blockY, int blockZ) {
        int cellX = Math.floorDiv(blockX, 1 << CELL_BLOCK_SHIFT);
        int cellY = Math.floorDiv(blockY, 1 << CELL_BLOCK_SHIFT);
        int cellZ = Math.floorDiv(blockZ, 1 << CELL_BLOCK_SHIFT);
        return (((long) cellX & CELL_COORD_MASK) << 42)
                | (((long) cellY & CELL_COORD_MASK) << 21)
                | ((long) cellZ & CELL_COORD_MASK);
    }

    /**
     * A group of renderers sharing one key, plus the immutable snapshot that culling reads; the
     * live list is edited only through add and remove.
     */
    private static final class Cell {
        private final long key;
        /**
         * Position of this cell in the outer cells list; remove updates it when the cell is moved.
         */
        private int index;
        private final ArrayList<ChunkRenderer> renderers = new ArrayList<ChunkRenderer>();
        private CellSnapshot snapshot = CellSnapshot.EMPTY;
        /**
         * Last INSIDE or OUTSIDE value applied to all renderers, or 0 when none is in force.
         */
        private int appliedUniformClassification = 0;
        private boolean snapshotDirty;

        private Cell(long key, int index) {
            this.key = key;
            this.index = index;
        }

        private void add(ChunkRenderer renderer) {
            this.renderers.add(renderer);
            this.snapshotDirty = true;
        }

        /**
         * Matches by identity and removes only the first match. The snapshot is marked dirty even
         * when nothing matched.
         */
        private void remove(ChunkRenderer renderer) {
            for (int index = 0; index < this.renderers.size(); index++) {
                if (this.renderers.get(index) == renderer) {
                    this.renderers.remove(index);
                    break;
                }
            }
            this.snapshotDirty = true;
        }

        /**
         * Rebuilds the snapshot only after a change. It clears the applied classification because
         * the renderer set may differ from the one last written.
         */
        private void ensureSnapshot() {
            if (!this.snapshotDirty) {
                return;
            }
            this.snapshot = CellSnapshot.capture(this.renderers);
            this.appliedUniformClassification = 0;
            this.snapshotDirty = false;
        }
    }

    /**
     * Immutable copy of one cell taken on the calling thread, so the worker can read it while the
     * live lists change. Its arrays are not written after capture.
     */
    private static final class CellSnapshot {
        /**
         * Shared snapshot for an empty renderer list, with zero-size boxes and no renderers.
         */
        private static final CellSnapshot EMPTY = new CellSnapshot(
                new ChunkRenderer[0],
                new int[0],
                0,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                0.0D);

        private final ChunkRenderer[] renderers;
        /**
         * Renderer positions at capture time, stored as flat x, y, z triples.
         */
        private final int[] positions;
        private final int belowY128Count;
        private final double minX;
        private final double minY;
        private final double minZ;
        private final double maxX;
        private final double maxY;
        private final double maxZ;
        /**
         * Bounds of the renderer centers, used for the cheap farthest-distance estimate.
         */
        private final double minCenterX;
        private final double minCenterY;
        private final double minCenterZ;
        private final double maxCenterX;
        private final double maxCenterY;
        private final double maxCenterZ;

        private CellSnapshot(
                ChunkRenderer[] renderers,
                int[] positions,
                int belowY128Count,
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ,
                double minCenterX,
                double minCenterY,
                double minCenterZ,
                double maxCenterX,
                double maxCenterY,
                double maxCenterZ) {
            this.renderers = renderers;
            this.positions = positions;
            this.belowY128Count = belowY128Count;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.minCenterX = minCenterX;
            this.minCenterY = minCenterY;
            this.minCenterZ = minCenterZ;
            this.maxCenterX = maxCenterX;
            this.maxCenterY = maxCenterY;
            this.maxCenterZ = maxCenterZ;
        }

        /**
         * One pass collects both the union of padded boxes and the range of centers. A renderer at
         * (32, 64, -16) contributes the box (26, 58, -22) to (54, 86, 6), center (40, 72, -8), and
         * counts below Y 128. An empty list returns EMPTY.
         */
        private static CellSnapshot capture(ArrayList<ChunkRenderer> source) {
            int count = source.size();
            if (count == 0) {
                return EMPTY;
            }

            ChunkRenderer[] renderers = new ChunkRenderer[count];
            int[] positions = new int[count * 3];
            int belowY128Count = 0;
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            double minCenterX = Double.POSITIVE_INFINITY;
            double minCenterY = Double.POSITIVE_INFINITY;
            double minCenterZ = Double.POSITIVE_INFINITY;
            double maxCenterX = Double.NEGATIVE_INFINITY;
            double maxCenterY = Double.NEGATIVE_INFINITY;
            double maxCenterZ = Double.NEGATIVE_INFINITY;

            for (int index = 0; index < count; index++) {
                ChunkRenderer renderer = source.get(index);
                renderers[index] = renderer;
                int offset = index * 3;
                positions[offset] = renderer.posX;
                positions[offset + 1] = renderer.posY;
                positions[offset + 2] = renderer.posZ;
                if (renderer.posY < 128) {
                    belowY128Count++;
                }
                minX = Math.min(minX, renderer.posX - 6.0D);
                minY = Math.min(minY, renderer.posY - 6.0D);
                minZ = Math.min(minZ, renderer.posZ - 6.0D);
                maxX = Math.max(maxX, renderer.posX + 22.0D);
                maxY = Math.max(maxY, renderer.posY + 22.0D);
                maxZ = Math.max(maxZ, renderer.posZ + 22.0D);
                minCenterX = Math.min(minCenterX, renderer.posX + 8.0D);
                minCenterY = Math.min(minCenterY, renderer.posY + 8.0D);
                minCenterZ = Math.min(minCenterZ, renderer.posZ + 8.0D);
                maxCenterX = Math.max(maxCenterX, renderer.posX + 8.0D);
                maxCenterY = Math.max(maxCenterY, renderer.posY + 8.0D);
                maxCenterZ = Math.max(maxCenterZ, renderer.posZ + 8.0D);
            }

            return new CellSnapshot(
                    renderers,
                    positions,
                    belowY128Count,
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    minCenterX,
                    minCenterY,
                    minCenterZ,
                    maxCenterX,
                    maxCenterY,
                    maxCenterZ);
        }

        /**
         * Takes the larger camera offset to either extreme on each axis, giving the farthest
         * corner of the center box, which is never nearer than any real center. With centers from
         * x 8 to x 72 and the camera at x 20, deltaX is max(12, 52) = 52.
         */
        private double farthestCenterDistanceSq(double cameraX, double cameraY, double cameraZ) {
            double deltaX = Math.max(Math.abs(this.minCenterX - cameraX), Math.abs(this.maxCenterX - cameraX));
            double deltaY = Math.max(Math.abs(this.minCenterY - cameraY), Math.abs(this.maxCenterY - cameraY));
            double deltaZ = Math.max(Math.abs(this.minCenterZ - cameraZ), Math.abs(this.maxCenterZ - cameraZ));
            return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        }
    }

    /**
     * Single background thread that runs at most one task at a time. lock guards thread,
     * pendingTask, completedResult and busy. The two buffers are written only by the worker thread
     * and are handed out inside results.
     */
    private static final class Worker {
        private final Object lock = new Object();
        private Thread thread;
        private WorkerTask pendingTask;
        private WorkerResult completedResult;
        /**
         * Set from taking a task until its result is published, so submit and await can tell a
         * running task from an idle thread.
         */
        private boolean busy;
        private int[] classifications = new int[0];
        private byte[][] sectionVisibility = new byte[0][];

        /**
         * Refuses while a task is queued or running, which keeps one task per buffer set. Clearing
         * completedResult stops an older result from being mistaken for this one.
         */
        private boolean submit(long generation, Cell[] cells, FrustumSnapshot frustum) {
            synchronized (this.lock) {
                if (this.pendingTask != null || this.busy) {
                    return false;
                }
                // The thread is created lazily under the lock, the first time a task is accepted.
                ensureStarted();
                this.completedResult = null;
                this.pendingTask = new WorkerTask(generation, cells, frustum);
                this.lock.notifyAll();
                return true;
            }
        }

        /**
         * Blocks until a result with this generation arrives, the worker goes idle with nothing to
         * report, or the deadline passes. Every case but the first returns null.
         */
        private WorkerResult await(long generation, long waitNanos) {
            long deadline = System.nanoTime() + waitNanos;
            synchronized (this.lock) {
                // The loop also absorbs spurious wakeups and wakeups for older results.
                while (this.completedResult == null || this.completedResult.generation != generation) {
                    // Idle with no matching result means the task already completed and was
                    // consumed, or belonged to another generation, so waiting longer cannot help.
                    if (this.pendingTask == null && !this.busy) {
                        break;
                    }
                    long remaining = deadline - System.nanoTime();
                    // On timeout the worker keeps running. Its later result stays in
                    // completedResult until discardCompleted picks it up.
                    if (remaining <= 0L) {
                        return null;
                    }
                    try {
                        long millis = remaining / 1_000_000L;
                        // Object.wait takes millis plus a nanosecond part, so 1250000 ns becomes 1
                        // ms and 250000 ns.
                        int nanos = (int) (remaining % 1_000_000L);
                        this.lock.wait(millis, nanos);
                    } catch (InterruptedException ignored) {
                        // The interrupt flag is restored for the caller, and the call then returns
                        // as a timeout.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }

                if (this.completedResult == null || this.completedResult.generation != generation) {
                    return null;
                }
                WorkerResult result = this.completedResult;
                this.completedResult = null;
                return result;
            }
        }

        /**
         * Takes and clears any finished result, returning null when there is none.
         */
        private WorkerResult discardCompleted() {
            synchronized (this.lock) {
                WorkerResult result = this.completedResult;
                this.completedResult = null;
                return result;
            }
        }

        private void ensureStarted() {
            if (this.thread != null) {
                return;
            }
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Worker.this.runLoop();
                }
            }, "Chandlers Active Frustum Culler");
            // Daemon status keeps the thread from holding the JVM open at exit.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        /**
         * Takes a task under the lock, processes it outside the lock so submit and await are never
         * blocked by culling work, then publishes the result and wakes any waiter.
         */
        private void runLoop() {
            while (true) {
                WorkerTask task;
                synchronized (this.lock) {
                    while (this.pendingTask == null) {
                        // Interrupts are swallowed and the wait resumes, so this thread never
                        // exits.
                        try {
                            this.lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    task = this.pendingTask;
                    this.pendingTask = null;
                    this.busy = true;
                }

                WorkerResult result;
                try {
                    result = process(task);
                } catch (Throwable ignored) {
                    result = WorkerResult.failed(task.generation, task.cells.length);
                }

                synchronized (this.lock) {
                    this.busy = false;
                    this.completedResult = result;
                    this.lock.notifyAll();
                }
            }
        }

        /**
         * Handles only odd indices, matching the caller's even half. Classifications go into the
         * shared buffer, and visibility bytes are filled only for cells the frustum cuts.
         */
        private WorkerResult process(WorkerTask task) {
            long startNanos = System.nanoTime();
            int cellCount = task.cells.length;
            ensureCapacity(cellCount);
            int cellsChecked = 0;
            int sectionTests = 0;

            for (int cellIndex = 1; cellIndex < cellCount; cellIndex += 2) {
                CellSnapshot snapshot = task.cells[cellIndex].snapshot;
                int classification = task.frustum.classifyAab(
                        snapshot.minX,
                        snapshot.minY,
                        snapshot.minZ,
                        snapshot.maxX,
                        snapshot.maxY,
                        snapshot.maxZ);
                this.classifications[cellIndex] = classification;
                cellsChecked++;

                if (classification == FrustumSnapshot.INTERSECTING) {
                    // A cell's byte buffer is reused when long enough and replaced only when too
                    // short for the current renderer count.
                    byte[] visibility = this.sectionVisibility[cellIndex];
                    if (visibility == null || visibility.length < snapshot.renderers.length) {
                        visibility = new byte[snapshot.renderers.length];
                        this.sectionVisibility[cellIndex] = visibility;
                    }
                    sectionTests += snapshot.renderers.length;
                    for (int sectionIndex = 0; sectionIndex < snapshot.renderers.length; sectionIndex++) {
                        int offset = sectionIndex * 3;
                        int posX = snapshot.positions[offset];
                        int posY = snapshot.positions[offset + 1];
                        int posZ = snapshot.positions[offset + 2];
                        visibility[sectionIndex] = (byte) (task.frustum.intersectsAab(
                                posX - 6.0D,
                                posY - 6.0D,
                                posZ - 6.0D,
                                posX + 22.0D,
                                posY + 22.0D,
                                posZ + 22.0D) ? 1 : 0);
                    }
                }
            }

            // The result points at the worker's own buffers, not copies. Its data is good only
            // until the next task runs.
            return new WorkerResult(
                    task.generation,
                    true,
                    System.nanoTime() - startNanos,
                    cellsChecked,
                    sectionTests,
                    this.classifications,
                    this.sectionVisibility);
        }

        /**
         * Growth takes the largest of the needed count, 64, and double the old size. From 0 with
         * 40 cells it gives 64; from 64 with 100 cells it gives 128.
         */
        private void ensureCapacity(int cellCount) {
            if (this.classifications.length >= cellCount) {
                return;
            }
            int newCapacity = Math.max(cellCount, Math.max(64, this.classifications.length * 2));
            // Old classifications are not copied because each odd slot is written before it is
            // read. Byte buffers are copied over so they can still be reused.
            this.classifications = new int[newCapacity];
            byte[][] expandedVisibility = new byte[newCapacity][];
            System.arraycopy(this.sectionVisibility, 0, expandedVisibility, 0, this.sectionVisibility.length);
            this.sectionVisibility = expandedVisibility;
        }
    }

    /**
     * Holds what the worker needs: the generation tag, the cell array and the frustum. The cell
     * array is the one cached at submit time.
     */
    private static final class WorkerTask {
        private final long generation;
        private final Cell[] cells;
        private final FrustumSnapshot frustum;

        private WorkerTask(long generation, Cell[] cells, FrustumSnapshot frustum) {
            this.generation = generation;
            this.cells = cells;
            this.frustum = frustum;
        }
    }

    /**
     * Either a completed pass, whose arrays are the worker's buffers, or a failed one with success
     * false and zeroed arrays. The caller does not read the arrays of a failed result.
     */
    private static final class WorkerResult {
        private final long generation;
        private final boolean success;
        private final long workerNanos;
        private final int cellsChecked;
        private final int sectionTests;
        private final int[] cellClassifications;
        private final byte[][] sectionVisibility;

        private WorkerResult(
                long generation,
                boolean success,
                long workerNanos,
                int cellsChecked,
                int sectionTests,
                int[] cellClassifications,
                byte[][] sectionVisibility) {
            this.generation = generation;
            this.success = success;
            this.workerNanos = workerNanos;
            this.cellsChecked = cellsChecked;
            this.sectionTests = sectionTests;
            this.cellClassifications = cellClassifications;
            this.sectionVisibility = sectionVisibility;
        }

        private static WorkerResult failed(long generation, int cellCount) {
            return new WorkerResult(generation, false, 0L, 0, 0, new int[cellCount], new byte[cellCount][]);
        }
    }

    /**
     * Collects counts for one cull call on the calling thread. Fields the worker produced are
     * merged in only after a successful await.
     */
    private static final class MutableStats {
        private int activeRenderers;
        private int visibleRenderers;
        private int visibleBelowY128;
        private double farthestVisibleDistanceSq;
        private int cellsChecked;
        private int cellsInside;
        private int cellsOutside;
        private int cellsBoundary;
        private int sectionTests;
        private int coarseSections;
        private int visibilityChanges;
        private long mainNanos;
        private long workerNanos;
        private long workerWastedNanos;
        private long workerWaitNanos;
        private int workerSubmitted;
        private int workerCompleted;
        private int workerFallback;
        private int workerStale;

        /**
         * Every built result is marked available; only CullResult.unavailable produces false.
         */
        private CullResult build() {
            return new CullResult(
                    true,
                    this.activeRenderers,
                    this.visibleRenderers,
                    this.visibleBelowY128,
                    this.farthestVisibleDistanceSq,
                    this.cellsChecked,
                    this.cellsInside,
                    this.cellsOutside,
                    this.cellsBoundary,
                    this.sectionTests,
                    this.coarseSections,
                    this.visibilityChanges,
                    this.mainNanos,
                    this.workerNanos,
                    this.workerWastedNanos,
                    this.workerWaitNanos,
                    this.workerSubmitted,
                    this.workerCompleted,
                    this.workerFallback,
                    this.workerStale);
        }
    }

    /**
     * Immutable report of one cull call. The worker fields are 0 or 1 flags, and nanosecond fields
     * measure elapsed time with System.nanoTime.
     */
    public static final class CullResult {
        public final boolean available;
        public final int activeRenderers;
        public final int visibleRenderers;
        public final int visibleBelowY128;
        public final double farthestVisibleDistanceSq;
        public final int cellsChecked;
        public final int cellsInside;
        public final int cellsOutside;
        public final int cellsBoundary;
        public final int sectionTests;
        public final int coarseSections;
        public final int visibilityChanges;
        public final long mainNanos;
        public final long workerNanos;
        public final long workerWastedNanos;
        public final long workerWaitNanos;
        public final int workerSubmitted;
        public final int workerCompleted;
        public final int workerFallback;
        public final int workerStale;

        private CullResult(
                boolean available,
                int activeRenderers,
                int visibleRenderers,
                int visibleBelowY128,
                double farthestVisibleDistanceSq,
                int cellsChecked,
                int cellsInside,
                int cellsOutside,
                int cellsBoundary,
                int sectionTests,
                int coarseSections,
                int visibilityChanges,
                long mainNanos,
                long workerNanos,
                long workerWastedNanos,
                long workerWaitNanos,
                int workerSubmitted,
                int workerCompleted,
                int workerFallback,
                int workerStale) {
            this.available = available;
            this.activeRenderers = activeRenderers;
            this.visibleRenderers = visibleRenderers;
            this.visibleBelowY128 = visibleBelowY128;
            this.farthestVisibleDistanceSq = farthestVisibleDistanceSq;
            this.cellsChecked = cellsChecked;
            this.cellsInside = cellsInside;
            this.cellsOutside = cellsOutside;
            this.cellsBoundary = cellsBoundary;
            this.sectionTests = sectionTests;
            this.coarseSections = coarseSections;
            this.visibilityChanges = visibilityChanges;
            this.mainNanos = mainNanos;
            this.workerNanos = workerNanos;
            this.workerWastedNanos = workerWastedNanos;
            this.workerWaitNanos = workerWaitNanos;
            this.workerSubmitted = workerSubmitted;
            this.workerCompleted = workerCompleted;
            this.workerFallback = workerFallback;
            this.workerStale = workerStale;
        }

        /**
         * Returned when no frustum planes exist. All counts are zero and no renderer was touched.
         */
        private static CullResult unavailable() {
            return new CullResult(false, 0, 0, 0, 0.0D, 0, 0, 0, 0, 0, 0, 0, 0L, 0L, 0L, 0L, 0, 0, 0, 0);
        }
    }
}
