/*
 * Lets a render list flush queued vertex buffer entry removals at once, given an identity-keyed
 * map of entries.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.IdentityHashMap;

import net.minecraft.client.render.terrain.VertexBuffer;

public interface BatchedRenderListRemovalAccess {
    void chandlersoptimizations$flushBatchedRemovals(IdentityHashMap<VertexBuffer.Entry, Boolean> missingEntries);
}
