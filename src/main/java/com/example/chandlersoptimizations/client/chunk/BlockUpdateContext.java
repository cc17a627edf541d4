/*
 * Counts, per thread, how deeply calls nest inside lighting updates; isLightingUpdate is true
 * while the count is above zero.
 */
package com.example.chandlersoptimizations.client.chunk;

public final class BlockUpdateContext {
    private static final ThreadLocal<Integer> LIGHTING_DEPTH = new ThreadLocal<Integer>();

    private BlockUpdateContext() {
    }

    public static void enterLightingUpdate() {
        final Integer depth = LIGHTING_DEPTH.get();
        LIGHTING_DEPTH.set(depth == null ? 1 : depth.intValue() + 1);
    }

    /**
     * At depth 1, or when there is no value, removes the thread's value instead of storing zero,
     * so an extra exit is harmless.
     */
    public static void exitLightingUpdate() {
        final Integer depth = LIGHTING_DEPTH.get();
        if (depth == null || depth.intValue() <= 1) {
            LIGHTING_DEPTH.remove();
            return;
        }

        LIGHTING_DEPTH.set(depth.intValue() - 1);
    }

    public static boolean isLightingUpdate() {
        final Integer depth = LIGHTING_DEPTH.get();
        return depth != null && depth.intValue() > 0;
    }
}
