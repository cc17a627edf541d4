package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.terrain.ThreadLocalVec3Pool;

import net.minecraft.core.util.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Routes Vec3 temp pooling to a per-thread pool, so pool calls made on one thread leave other
 * threads' pools untouched.
 */
@Mixin(Vec3.class)
public abstract class Vec3ThreadLocalPoolMixin {

    /**
     * @reason Use a per-thread pool instead of the shared vanilla pool.
     */
    @Overwrite
    public static Vec3 getTempVec3(double x, double y, double z) {
        return ThreadLocalVec3Pool.acquire(x, y, z);
    }

    /**
     * @reason Reset the caller thread's pool.
     */
    @Overwrite
    public static void initializePool() {
        // Resets only the calling thread's pool.
        ThreadLocalVec3Pool.reset();
    }

    /**
     * @reason Clear only the caller thread's pool rather than the vanilla shared pool.
     */
    @Overwrite
    public static void deinitializePool() {
        ThreadLocalVec3Pool.clear();
    }

    /**
     * @reason Let the thread-local pool produce the permanent vector.
     */
    @Overwrite
    public Vec3 makePermanent() {
        // The conversion is delegated to the thread-local pool.
        return ThreadLocalVec3Pool.makePermanent((Vec3) (Object) this);
    }
}
