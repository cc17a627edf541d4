// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.util.phys;

import java.util.ArrayList;
import java.util.List;

/** An axis-aligned box. Temporary boxes come from a shared pool that is reset once per frame. */
public class AABB {
    private static final List<AABB> POOL = new ArrayList<>();
    private static int poolPointer;

    public double minX;
    public double minY;
    public double minZ;
    public double maxX;
    public double maxY;
    public double maxZ;

    protected AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static AABB getPermanentBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static AABB getTemporaryBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (poolPointer >= POOL.size()) {
            POOL.add(getPermanentBB(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return POOL.get(poolPointer++).set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static void initializePool() {
        poolPointer = 0;
    }

    public static void deinitializePool() {
        POOL.clear();
        poolPointer = 0;
    }

    public AABB set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    @Override
    public String toString() {
        return "box[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
