/*
 * Methods a renderer exposes for controlling and querying its asynchronous mesh rebuilds: switches
 * for deferral, capture and urgency, cancel calls that report a boolean, and queries for pending,
 * completed and free build slots and for worker and pipeline state.
 */
package com.example.chandlersoptimizations.client.terrain;

public interface AsyncMultiDrawRebuildAccess {
    void chandlersoptimizations$setAsyncMeshDeferralAllowed(boolean allowed);

    void chandlersoptimizations$setAsyncMeshCaptureAllowed(boolean allowed);

    void chandlersoptimizations$setAsyncMeshUrgent(boolean urgent);

    boolean chandlersoptimizations$cancelPendingAsyncMesh();

    boolean chandlersoptimizations$cancelIncrementalAsyncMeshCapture();

    boolean chandlersoptimizations$wasAsyncMeshRebuildDeferred();

    boolean chandlersoptimizations$hasPendingAsyncMesh();

    boolean chandlersoptimizations$canScheduleAsyncMesh(boolean skipFarBuckets);

    boolean chandlersoptimizations$isAsyncMeshPipelineStalled();

    int chandlersoptimizations$getAsyncMeshPendingBuilds();

    int chandlersoptimizations$getAsyncMeshCompletedBuilds();

    int chandlersoptimizations$getAsyncMeshAvailableSlots();

    boolean chandlersoptimizations$isAsyncMeshWorkerBusy();
}
