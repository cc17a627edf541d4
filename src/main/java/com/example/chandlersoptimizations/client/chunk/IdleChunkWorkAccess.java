/*
 * Declares a frame-start hook and an idle chunk-work step that takes a camera and two nanosecond
 * values.
 */
package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.camera.ICamera;

public interface IdleChunkWorkAccess {

    void chandlersoptimizations$beginChunkRenderFrame();

    void chandlersoptimizations$runIdleChunkWork(ICamera camera, long completionNanos, long watchdogNanos) throws InterruptedException;
}
