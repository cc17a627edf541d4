/*
 * Samples JVM health each time capture is called: garbage collection counts and times, HotSpot
 * safepoint counts and times, heap usage, bytes allocated by the calling thread and an optional
 * worker thread, and direct buffer pool usage. Most figures become deltas against the previous
 * capture, kept in static previous-value fields where -1 means no prior sample. The first capture
 * after class load or reset therefore reports zero for those deltas. Optional sources are probed
 * once during class initialization through reflection, and a failing call later switches that
 * source off for the rest of the run. Results are packed into an immutable Snapshot, with byte
 * values in mebibytes and the probe's own cost in nanoseconds.
 */
package com.example.chandlersoptimizations.client;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.util.List;

public final class ClientJvmProfiler {
    /**
     * Divisor for converting bytes to MiB: 1048576 bytes gives 1.0.
     */
    private static final double BYTES_PER_MEBIBYTE = 1024.0D * 1024.0D;

    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();
    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    /**
     * Null when no buffer pool is named direct; capture then reports zeros and
     * directBufferSupported false.
     */
    private static final BufferPoolMXBean DIRECT_BUFFER_POOL = findDirectBufferPool();
    /**
     * Typed as Object because the allocation methods belong to com.sun.management.ThreadMXBean and
     * are reached by reflection.
     */
    private static final Object THREAD_ALLOCATION_BEAN = ManagementFactory.getThreadMXBean();

    /**
     * Field order matters here. Static initializers run in textual order, so these fields are set
     * to null before initializeSafepointAccess fills them. If they were declared after
     * safepointSupported, their own null initializers would run afterward and wipe out the
     * handles.
     */
    private static Object hotspotRuntime = null;
    private static Method getSafepointCount = null;
    private static Method getTotalSafepointTime = null;
    private static Method getSafepointSyncTime = null;
    private static boolean safepointSupported = initializeSafepointAccess();

    /**
     * Declared before threadAllocationSupported for the same reason: that field's initializer
     * fills this one.
     */
    private static Method getThreadAllocatedBytes = null;
    private static boolean threadAllocationSupported = initializeThreadAllocationAccess();

    /**
     * A value of -1 means there is no previous sample, and every delta computed against it comes
     * out as 0.
     */
    private static long previousGcCount = -1L;
    private static long previousGcTimeMillis = -1L;
    private static long previousSafepointCount = -1L;
    private static long previousSafepointTimeMillis = -1L;
    private static long previousSafepointSyncTimeMillis = -1L;
    private static long previousDirectCount = -1L;
    private static long previousDirectMemoryBytes = -1L;
    private static long previousHeapUsedBytes = -1L;
    private static long previousMainThreadAllocatedBytes = -1L;
    /**
     * A worker delta is only computed when the same worker id appears in two captures in a row,
     * because allocation counters are per thread.
     */
    private static long previousWorkerThreadId = -1L;
    private static long previousWorkerThreadAllocatedBytes = -1L;

    private ClientJvmProfiler() {
    }

    public static Snapshot capture() {
        // Passing -1 fails the positive-id check, so no worker is sampled and the worker delta
        // stays 0.
        return capture(-1L);
    }

    public static Snapshot capture(long workerThreadId) {
        long probeStartNanos = System.nanoTime();

        long gcCount = 0L;
        long gcTimeMillis = 0L;
        // Sums across all collectors. A bean reports -1 when a value is undefined, and such values
        // are skipped rather than added.
        for (GarbageCollectorMXBean bean : GC_BEANS) {
            long count = bean.getCollectionCount();
            long timeMillis = bean.getCollectionTime();
            if (count >= 0L) {
                gcCount += count;
            }
            if (timeMillis >= 0L) {
                gcTimeMillis += timeMillis;
            }
        }

        long safepointCount = 0L;
        long safepointTimeMillis = 0L;
        long safepointSyncTimeMillis = 0L;
        // A failure switches safepoint sampling off for good. Values read before the failure are
        // then ignored, because every safepoint delta below checks the flag.
        if (safepointSupported) {
            try {
                safepointCount = invokeLong(getSafepointCount);
                safepointTimeMillis = invokeLong(getTotalSafepointTime);
                safepointSyncTimeMillis = invokeLong(getSafepointSyncTime);
            } catch (Throwable ignored) {
                safepointSupported = false;
                hotspotRuntime = null;
            }
        }

        MemoryUsage heapUsage = MEMORY_BEAN.getHeapMemoryUsage();
        long heapUsedBytes = Math.max(0L, heapUsage.getUsed());
        long heapCommittedBytes = Math.max(0L, heapUsage.getCommitted());
        // getMax is -1 when no maximum is defined; the clamp turns that into 0.
        long heapMaxBytes = Math.max(0L, heapUsage.getMax());
        // Unlike the counter deltas, this one may be negative. For example, 300 MiB used followed
        // by 120 MiB after a collection gives -180 MiB.
        long heapUsedDeltaBytes = previousHeapUsedBytes >= 0L ? (heapUsedBytes - previousHeapUsedBytes) : 0L;

        long mainThreadAllocatedBytes = -1L;
        long workerThreadAllocatedBytes = -1L;
        if (threadAllocationSupported) {
            try {
                // The thread measured as the main thread is whichever thread calls capture.
                mainThreadAllocatedBytes = queryThreadAllocatedBytes(Thread.currentThread().getId());
                if (workerThreadId > 0L) {
                    workerThreadAllocatedBytes = queryThreadAllocatedBytes(workerThreadId);
                }
            } catch (Throwable ignored) {
                threadAllocationSupported = false;
                getThreadAllocatedBytes = null;
            }
        }

        long mainThreadAllocatedDeltaBytes = threadAllocationSupported
                ? monotonicDelta(mainThreadAllocatedBytes, previousMainThreadAllocatedBytes)
                : 0L;
        // For example, worker 42 followed by worker 42 yields a delta. Switching to worker 57
        // yields 0 this time, and the next capture with 57 measures from this baseline.
        long workerThreadAllocatedDeltaBytes = threadAllocationSupported
                && workerThreadId > 0L
                && workerThreadId == previousWorkerThreadId
                ? monotonicDelta(workerThreadAllocatedBytes, previousWorkerThreadAllocatedBytes)
                : 0L;

        long directCount = 0L;
        long directMemoryBytes = 0L;
        long directCapacityBytes = 0L;
        boolean directBufferSupported = DIRECT_BUFFER_POOL != null;
        if (directBufferSupported) {
            directCount = Math.max(0L, DIRECT_BUFFER_POOL.getCount());
            directMemoryBytes = Math.max(0L, DIRECT_BUFFER_POOL.getMemoryUsed());
            directCapacityBytes = Math.max(0L, DIRECT_BUFFER_POOL.getTotalCapacity());
        }

        // The standard GC beans are always present, so these deltas are taken unconditionally; the
        // first capture still gives 0.
        long gcCountDelta = monotonicDelta(gcCount, previousGcCount);
        long gcTimeDeltaMillis = monotonicDelta(gcTimeMillis, previousGcTimeMillis);
        long safepointCountDelta = safepointSupported ? monotonicDelta(safepointCount, previousSafepointCount) : 0L;
        long safepointTimeDeltaMillis = safepointSupported ? monotonicDelta(safepointTimeMillis, previousSafepointTimeMillis) : 0L;
        long safepointSyncTimeDeltaMillis = safepointSupported ? monotonicDelta(safepointSyncTimeMillis, previousSafepointSyncTimeMillis) : 0L;
        // As with the heap, direct buffer deltas may be negative when buffers are released.
        long directCountDelta = directBufferSupported && previousDirectCount >= 0L ? (directCount - previousDirectCount) : 0L;
        long directMemoryDeltaBytes = directBufferSupported && previousDirectMemoryBytes >= 0L
                ? (directMemoryBytes - previousDirectMemoryBytes)
                : 0L;

        // Baselines are overwritten only after every delta above has used the old values. Sources
        // that are switched off store -1.
        previousGcCount = gcCount;
        previousGcTimeMillis = gcTimeMillis;
        previousHeapUsedBytes = heapUsedBytes;
        if (threadAllocationSupported) {
            previousMainThreadAllocatedBytes = mainThreadAllocatedBytes;
            previousWorkerThreadId = workerThreadId;
            previousWorkerThreadAllocatedBytes = workerThreadAllocatedBytes;
        } else {
            previousMainThreadAllocatedBytes = -1L;
            previousWorkerThreadId = -1L;
            previousWorkerThreadAllocatedBytes = -1L;
        }
        if (safepointSupported) {
            previousSafepointCount = safepointCount;
            previousSafepointTimeMillis = safepointTimeMillis;
            previousSafepointSyncTimeMillis = safepointSyncTimeMillis;
        } else {
            previousSafepointCount = -1L;
            previousSafepointTimeMillis = -1L;
            previousSafepointSyncTimeMillis = -1L;
        }
        if (directBufferSupported) {
            previousDirectCount = directCount;
            previousDirectMemoryBytes = directMemoryBytes;
        } else {
            previousDirectCount = -1L;
            previousDirectMemoryBytes = -1L;
        }

        // In the Snapshot, the GC and safepoint count and time fields receive deltas even though
        // their names lack Delta. Heap used, committed and max, direct count, direct memory and
        // capacity are absolute values.
        return new Snapshot(
                gcCountDelta,
                gcTimeDeltaMillis,
                safepointCountDelta,
                safepointTimeDeltaMillis,
                safepointSyncTimeDeltaMillis,
                safepointSupported,
                bytesToMebibytes(heapUsedBytes),
                bytesToMebibytes(heapUsedDeltaBytes),
                bytesToMebibytes(heapCommittedBytes),
                bytesToMebibytes(heapMaxBytes),
                bytesToMebibytes(mainThreadAllocatedDeltaBytes),
                bytesToMebibytes(workerThreadAllocatedDeltaBytes),
                threadAllocationSupported,
                directCount,
                directCountDelta,
                bytesToMebibytes(directMemoryBytes),
                bytesToMebibytes(directMemoryDeltaBytes),
                bytesToMebibytes(directCapacityBytes),
                directBufferSupported,
                System.nanoTime() - probeStartNanos
        );
    }

    /**
     * Clears only the baselines, so the next capture reports zero deltas. Support flags and
     * reflected methods are kept, so a source that was switched off stays off.
     */
    public static void reset() {
        previousGcCount = -1L;
        previousGcTimeMillis = -1L;
        previousSafepointCount = -1L;
        previousSafepointTimeMillis = -1L;
        previousSafepointSyncTimeMillis = -1L;
        previousDirectCount = -1L;
        previousDirectMemoryBytes = -1L;
        previousHeapUsedBytes = -1L;
        previousMainThreadAllocatedBytes = -1L;
        previousWorkerThreadId = -1L;
        previousWorkerThreadAllocatedBytes = -1L;
    }

    private static BufferPoolMXBean findDirectBufferPool() {
        try {
            // The pool name is matched case-insensitively, and any error during the lookup yields
            // null.
            for (BufferPoolMXBean bean : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                if ("direct".equalsIgnoreCase(bean.getName())) {
                    return bean;
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    // Safepoint statistics are only exposed through HotSpot's internal runtime bean, reached reflectively.
    private static boolean initializeSafepointAccess() {
        // These are JDK-internal classes. Where they are missing or inaccessible, the catch leaves
        // every handle null and returns false.
        try {
            Class<?> helperClass = Class.forName("sun.management.ManagementFactoryHelper");
            Method runtimeGetter = helperClass.getMethod("getHotspotRuntimeMBean");
            // The getter is static, so it is invoked with a null receiver.
            hotspotRuntime = runtimeGetter.invoke(null);
            if (hotspotRuntime == null) {
                return false;
            }

            Class<?> runtimeInterface = Class.forName("sun.management.HotspotRuntimeMBean");
            getSafepointCount = runtimeInterface.getMethod("getSafepointCount");
            getTotalSafepointTime = runtimeInterface.getMethod("getTotalSafepointTime");
            getSafepointSyncTime = runtimeInterface.getMethod("getSafepointSyncTime");
            return true;
        } catch (Throwable ignored) {
            hotspotRuntime = null;
            getSafepointCount = null;
            getTotalSafepointTime = null;
            getSafepointSyncTime = null;
            return false;
        }
    }

    private static boolean initializeThreadAllocationAccess() {
        try {
            Class<?> threadBeanClass = Class.forName("com.sun.management.ThreadMXBean");
            // Only the com.sun.management extension of the thread bean offers per-thread
            // allocation counters.
            if (!threadBeanClass.isInstance(THREAD_ALLOCATION_BEAN)) {
                return false;
            }

            Method supportedMethod = threadBeanClass.getMethod("isThreadAllocatedMemorySupported");
            if (!(Boolean) supportedMethod.invoke(THREAD_ALLOCATION_BEAN)) {
                return false;
            }

            Method enabledMethod = threadBeanClass.getMethod("isThreadAllocatedMemoryEnabled");
            if (!(Boolean) enabledMethod.invoke(THREAD_ALLOCATION_BEAN)) {
                // Turns allocation measurement on for the whole JVM if it was off.
                Method enableMethod = threadBeanClass.getMethod("setThreadAllocatedMemoryEnabled", boolean.class);
                enableMethod.invoke(THREAD_ALLOCATION_BEAN, Boolean.TRUE);
            }

            getThreadAllocatedBytes = threadBeanClass.getMethod("getThreadAllocatedBytes", long.class);
            return true;
        } catch (Throwable ignored) {
            getThreadAllocatedBytes = null;
            return false;
        }
    }

    /**
     * Reads one numeric counter from the HotSpot runtime bean. Any reflection failure propagates
     * to the catch in capture.
     */
    private static long invokeLong(Method method) throws Exception {
        return ((Number) method.invoke(hotspotRuntime)).longValue();
    }

    /**
     * The JDK method returns -1 for a thread that is not alive or does not exist, and
     * monotonicDelta then yields 0.
     */
    private static long queryThreadAllocatedBytes(long threadId) throws Exception {
        return ((Number) getThreadAllocatedBytes.invoke(THREAD_ALLOCATION_BEAN, threadId)).longValue();
    }

    /**
     * Returns 0 when there is no baseline or when the counter went down. For example, current 5
     * against previous 8 gives 0, while current 12 against previous 8 gives 4.
     */
    private static long monotonicDelta(long current, long previous) {
        return previous >= 0L && current >= previous ? (current - previous) : 0L;
    }

    private static double bytesToMebibytes(long bytes) {
        return bytes / BYTES_PER_MEBIBYTE;
    }

    /**
     * Immutable result of one capture. The supported flags tell a reader whether zero fields mean
     * nothing happened or the source was unavailable.
     */
    public static final class Snapshot {
        /**
         * Counts and times in this group are deltas since the previous capture, with times in
         * milliseconds.
         */
        public final long gcCount;
        public final long gcTimeMillis;
        public final long safepointCount;
        public final long safepointTimeMillis;
        public final long safepointSyncTimeMillis;
        public final boolean safepointSupported;
        public final double heapUsedMebibytes;
        public final double heapUsedDeltaMebibytes;
        public final double heapCommittedMebibytes;
        public final double heapMaxMebibytes;
        public final double mainThreadAllocatedDeltaMebibytes;
        public final double workerThreadAllocatedDeltaMebibytes;
        public final boolean threadAllocationSupported;
        public final long directBufferCount;
        public final long directBufferCountDelta;
        public final double directMemoryMebibytes;
        public final double directMemoryDeltaMebibytes;
        public final double directCapacityMebibytes;
        public final boolean directBufferSupported;
        /**
         * Nanoseconds spent in capture, from its start until the arguments for this Snapshot were
         * evaluated.
         */
        public final long probeNanos;

        private Snapshot(
                long gcCount,
                long gcTimeMillis,
                long safepointCount,
                long safepointTimeMillis,
                long safepointSyncTimeMillis,
                boolean safepointSupported,
                double heapUsedMebibytes,
                double heapUsedDeltaMebibytes,
                double heapCommittedMebibytes,
                double heapMaxMebibytes,
                double mainThreadAllocatedDeltaMebibytes,
                double workerThreadAllocatedDeltaMebibytes,
                boolean threadAllocationSupported,
                long directBufferCount,
                long directBufferCountDelta,
                double directMemoryMebibytes,
                double directMemoryDeltaMebibytes,
                double directCapacityMebibytes,
                boolean directBufferSupported,
                long probeNanos
        ) {
            this.gcCount = gcCount;
            this.gcTimeMillis = gcTimeMillis;
            this.safepointCount = safepointCount;
            this.safepointTimeMillis = safepointTimeMillis;
            this.safepointSyncTimeMillis = safepointSyncTimeMillis;
            this.safepointSupported = safepointSupported;
            this.heapUsedMebibytes = heapUsedMebibytes;
            this.heapUsedDeltaMebibytes = heapUsedDeltaMebibytes;
            this.heapCommittedMebibytes = heapCommittedMebibytes;
            this.heapMaxMebibytes = heapMaxMebibytes;
            this.mainThreadAllocatedDeltaMebibytes = mainThreadAllocatedDeltaMebibytes;
            this.workerThreadAllocatedDeltaMebibytes = workerThreadAllocatedDeltaMebibytes;
            this.threadAllocationSupported = threadAllocationSupported;
            this.directBufferCount = directBufferCount;
            this.directBufferCountDelta = directBufferCountDelta;
            this.directMemoryMebibytes = directMemoryMebibytes;
            this.directMemoryDeltaMebibytes = directMemoryDeltaMebibytes;
            this.directCapacityMebibytes = directCapacityMebibytes;
            this.directBufferSupported = directBufferSupported;
            this.probeNanos = probeNanos;
        }
    }
}
