// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.util.phys;

import java.util.ArrayList;
import java.util.List;

/** A vector. Temporary vectors come from a shared pool that is reset once per frame. */
public class Vec3 {
    private static final List<Vec3> POOL = new ArrayList<>();
    private static int poolPointer;

    public double x;
    public double y;
    public double z;

    protected Vec3(double x, double y, double z) {
        this.x = x == -0.0 ? 0.0 : x;
        this.y = y == -0.0 ? 0.0 : y;
        this.z = z == -0.0 ? 0.0 : z;
    }

    public static Vec3 getPermanentVec3(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    public static Vec3 getTempVec3(double x, double y, double z) {
        if (poolPointer >= POOL.size()) {
            POOL.add(getPermanentVec3(x, y, z));
        }
        Vec3 vec = POOL.get(poolPointer++);
        vec.x = x == -0.0 ? 0.0 : x;
        vec.y = y == -0.0 ? 0.0 : y;
        vec.z = z == -0.0 ? 0.0 : z;
        return vec;
    }

    public static void initializePool() {
        poolPointer = 0;
    }

    public static void deinitializePool() {
        POOL.clear();
        poolPointer = 0;
    }

    /** Takes this vector out of the pool so it is never handed out again. */
    public Vec3 makePermanent() {
        int index = POOL.indexOf(this);
        if (index >= 0) {
            POOL.remove(index);
            if (index < poolPointer) {
                --poolPointer;
            }
        }
        return this;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
