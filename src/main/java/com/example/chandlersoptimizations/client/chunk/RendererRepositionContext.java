/*
 * Keeps a per-thread nesting count for code that should defer bounding box lists;
 * shouldDeferBoundingBoxLists is true while the count is positive, and nested enters need as many
 * exits.
 */
package com.example.chandlersoptimizations.client.chunk;

public final class RendererRepositionContext {
    private static final ThreadLocal<Integer> DEFER_BOUNDING_BOX_LIST_DEPTH = new ThreadLocal<Integer>();

    private RendererRepositionContext() {
    }

    public static void enterDeferredBoundingBoxLists() {
        final Integer depth = DEFER_BOUNDING_BOX_LIST_DEPTH.get();
        DEFER_BOUNDING_BOX_LIST_DEPTH.set(depth == null ? 1 : depth.intValue() + 1);
    }

    /**
     * Removes the thread's value at depth 1 or when there is none, so an unmatched exit never
     * leaves a zero or negative count.
     */
    public static void exitDeferredBoundingBoxLists() {
        final Integer depth = DEFER_BOUNDING_BOX_LIST_DEPTH.get();
        if (depth == null || depth.intValue() <= 1) {
            DEFER_BOUNDING_BOX_LIST_DEPTH.remove();
            return;
        }

        DEFER_BOUNDING_BOX_LIST_DEPTH.set(depth.intValue() - 1);
    }

    public static boolean shouldDeferBoundingBoxLists() {
        final Integer depth = DEFER_BOUNDING_BOX_LIST_DEPTH.get();
        return depth != null && depth.intValue() > 0;
    }
}
