/*
 * Splits batched vertex buffer removals into numbered units: callers read the unit count, then
 * flush each unit by index with an identity-keyed map of entries.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.IdentityHashMap;

import net.minecraft.client.render.terrain.VertexBuffer;

public interface BatchedVertexBufferRemovalAccess {
    int chandlersoptimizations$getBatchedRemovalUnitCount();

    void chandlersoptimizations$flushBatchedRemovalUnit(
            IdentityHashMap<VertexBuffer.Entry, Boolean> missingEntries,
            int unitIndex);
}
