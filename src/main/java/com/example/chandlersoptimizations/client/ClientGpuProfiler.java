/*
 * Measures GPU time for one phase at a time with OpenGL time-elapsed queries and reports the
 * results to ClientProfilerState. beginPhase opens a query only when profiling is on, timer
 * queries are supported and no query is already open. endPhase closes that query only if the phase
 * id matches, then appends it to a FIFO of pending queries capped at 512. pollCompletedQueries
 * later reads finished results from the front of that queue, up to 96 per call, and deletes each
 * query object. Any GL exception sets a sticky disabled flag that stops all further querying, and
 * reset frees outstanding queries but keeps that flag and the support result.
 */
package com.example.chandlersoptimizations.client;

import java.util.ArrayDeque;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

public final class ClientGpuProfiler {
    /**
     * Caps the work done per poll call, so a large backlog of finished queries is drained over
     * several calls instead of one.
     */
    private static final int MAX_QUERIES_POLLED_PER_FRAME = 96;
    /**
     * When more than this many are pending, the oldest are deleted unread and their timings are
     * lost.
     */
    private static final int MAX_PENDING_QUERIES = 512;

    private static final ArrayDeque<Query> PENDING_QUERIES = new ArrayDeque<>();

    /**
     * Support is probed lazily, once, in isSupported. disabled is sticky: once any GL call fails,
     * nothing in this class clears it, not even reset.
     */
    private static boolean supportChecked = false;
    private static boolean supported = false;
    private static boolean disabled = false;

    /**
     * Only one query can be open at a time, because OpenGL allows just one active GL_TIME_ELAPSED
     * query. A begin while this is set is counted as skipped.
     */
    private static Query activeQuery = null;

    private ClientGpuProfiler() {
    }

    public static void beginPhase(int phase) {
        if (!ClientProfilerState.isProfilerEnabled()) {
            return;
        }

        if (disabled || activeQuery != null || !isSupported()) {
            ClientProfilerState.recordGpuQuerySkipped();
            return;
        }

        try {
            int queryId = GL15.glGenQueries();
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, queryId);
            activeQuery = new Query(queryId, phase);
            ClientProfilerState.recordGpuQueryStarted();
        } catch (Throwable ignored) {
            disabled = true;
            activeQuery = null;
            ClientProfilerState.recordGpuQueryFailed();
        }
    }

    public static void endPhase(int phase) {
        // A mismatched end leaves the open query untouched, so it can still be closed later by its
        // own phase.
        if (activeQuery == null || activeQuery.phase != phase) {
            if (ClientProfilerState.isProfilerEnabled()) {
                ClientProfilerState.recordGpuQuerySkipped();
            }
            return;
        }

        Query query = activeQuery;
        // Cleared before the GL call, so even a failing end leaves no query marked active.
        activeQuery = null;

        try {
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
            PENDING_QUERIES.addLast(query);
            trimPendingQueries();
        } catch (Throwable ignored) {
            disabled = true;
            ClientProfilerState.recordGpuQueryFailed();
            deleteQuery(query.queryId);
        }
    }

    public static void pollCompletedQueries() {
        // If the support check never ran, beginPhase never opened a query, so nothing can be
        // pending.
        if (disabled || !supportChecked || !supported) {
            return;
        }

        int polledCount = 0;
        while (!PENDING_QUERIES.isEmpty() && polledCount < MAX_QUERIES_POLLED_PER_FRAME) {
            Query query = PENDING_QUERIES.peekFirst();

            int available;
            try {
                available = GL15.glGetQueryObjecti(query.queryId, GL15.GL_QUERY_RESULT_AVAILABLE);
            } catch (Throwable ignored) {
                disabled = true;
                ClientProfilerState.recordGpuQueryFailed();
                return;
            }

            // Queries complete in order, so stop at the first one that isn't ready yet.
            if (available == 0) {
                return;
            }

            // Removed before the result is read, so a failing read still drops it; the finally
            // block deletes the GL object in both cases.
            PENDING_QUERIES.removeFirst();

            try {
                long elapsedNanos = GL33.glGetQueryObjectui64(query.queryId, GL15.GL_QUERY_RESULT);
                ClientProfilerState.recordGpuPhaseTime(query.phase, elapsedNanos);
                ClientProfilerState.recordGpuQueryCompleted();
            } catch (Throwable ignored) {
                disabled = true;
                ClientProfilerState.recordGpuQueryFailed();
                return;
            } finally {
                deleteQuery(query.queryId);
            }

            // Only successfully read queries count toward the per-call limit, because every
            // failure returns early.
            polledCount++;
        }
    }

    public static int getPendingQueryCount() {
        // Includes the open query, so right after beginPhase with an empty queue this returns 1.
        return PENDING_QUERIES.size() + (activeQuery != null ? 1 : 0);
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isSupported() {
        if (disabled) {
            return false;
        }

        if (supportChecked) {
            return supported;
        }

        // Marked as checked before probing, so a failed probe is never retried.
        supportChecked = true;
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            // GL_TIME_ELAPSED comes either from core OpenGL 3.3 or from ARB_timer_query. The
            // capabilities are those of this thread's current context.
            supported = capabilities != null && (capabilities.OpenGL33 || capabilities.GL_ARB_timer_query);
        } catch (Throwable ignored) {
            supported = false;
            disabled = true;
        }

        return supported;
    }

    public static void reset() {
        // Frees every query object, open or pending, without reading its result. The disabled flag
        // and the support state are kept.
        if (activeQuery != null) {
            deleteQuery(activeQuery.queryId);
            activeQuery = null;
        }

        while (!PENDING_QUERIES.isEmpty()) {
            deleteQuery(PENDING_QUERIES.removeFirst().queryId);
        }
    }

    private static void trimPendingQueries() {
        while (PENDING_QUERIES.size() > MAX_PENDING_QUERIES) {
            deleteQuery(PENDING_QUERIES.removeFirst().queryId);
        }
    }

    /**
     * Deletion failures are swallowed, so cleanup never throws and never sets disabled.
     */
    private static void deleteQuery(int queryId) {
        try {
            GL15.glDeleteQueries(queryId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pairs a GL query name with the phase id it times, so that each finished result is credited
     * to the right phase.
     */
    private static final class Query {
        private final int queryId;
        private final int phase;

        private Query(int queryId, int phase) {
            this.queryId = queryId;
            this.phase = phase;
        }
    }
}
