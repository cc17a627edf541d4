package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.terrain.ThreadLocalAabbPool;

import net.minecraft.core.util.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Routes the temporary AABB pool through a per-thread pool.
 */
@Mixin(AABB.class)
public abstract class AabbThreadLocalPoolMixin {
    /**
     * Whole-method overwrite: every caller of getTemporaryBB, on any thread, now draws from the
     * calling thread's own pool instead of the shared one.
     */
    @Overwrite
    public static AABB getTemporaryBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return ThreadLocalAabbPool.acquire(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Resets the calling thread's pool.
     */
    @Overwrite
    public static void initializePool() {
        ThreadLocalAabbPool.reset();
    }

    /**
     * Clears the calling thread's pool.
     */
    @Overwrite
    public static void deinitializePool() {
        ThreadLocalAabbPool.clear();
    }
}
