package com.example.chandlersoptimizations.client;

import net.minecraft.client.render.camera.ICamera;

/**
 * Lets terrain code that does not go through sortAndRender run the chunk discovery pass. The
 * chandlersoptimizations$ prefix keeps the name distinct from members of the implementing class.
 */
public interface RenderGlobalDiscoveryAccess {
    void chandlersoptimizations$runDiscoveryPassForTerrain(ICamera camera, double partialTick);
}
