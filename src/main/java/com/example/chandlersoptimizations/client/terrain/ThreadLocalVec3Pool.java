/*
 * Gives each thread its own list of reusable Vec3 objects handed out in order by acquire. reset
 * rewinds the cursor so the same vectors are overwritten on the next pass, and clear discards the
 * thread's pool. makePermanent removes a vector from the list so later acquires never overwrite
 * it, letting a caller keep it beyond the next reset.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.util.phys.Vec3;

public final class ThreadLocalVec3Pool {
   private static final ThreadLocal<ThreadLocalVec3Pool.Pool> POOL = new ThreadLocal<ThreadLocalVec3Pool.Pool>() {
      @Override
      protected ThreadLocalVec3Pool.Pool initialValue() {
         return new ThreadLocalVec3Pool.Pool();
      }
   };

   private ThreadLocalVec3Pool() {
   }

   public static Vec3 acquire(double x, double y, double z) {
      return POOL.get().acquire(x, y, z);
   }

   public static Vec3 makePermanent(Vec3 vector) {
      POOL.get().makePermanent(vector);
      return vector;
   }

   public static void reset() {
      POOL.get().reset();
   }

   public static void clear() {
      POOL.remove();
   }

   private static final class Pool {
      private final List<Vec3> entries = new ArrayList();
      private int pointer;

      private Pool() {
      }

      private Vec3 acquire(double x, double y, double z) {
         Vec3 entry;
         if (this.pointer >= this.entries.size()) {
            entry = Vec3.getPermanentVec3(x, y, z);
            this.entries.add(entry);
         } else {
            entry = this.entries.get(this.pointer);
            // On reuse, a negative zero coordinate is stored as positive zero.
            entry.x = x == -0.0 ? 0.0 : x;
            entry.y = y == -0.0 ? 0.0 : y;
            entry.z = z == -0.0 ? 0.0 : z;
         }

         ++this.pointer;
         return entry;
      }

      /**
       * Removing a found vector shifts later slots down by one, so the pointer drops when the
       * removed slot was before it; for example, with the pointer at 3, removing index 1 sets it
       * to 2, and the next acquire still gets the first slot not yet handed out. A vector not in
       * the list is ignored.
       */
      private void makePermanent(Vec3 vector) {
         int index = this.entries.indexOf(vector);
         if (index < 0) {
            return;
         }

         this.entries.remove(index);
         if (index < this.pointer) {
            --this.pointer;
         }
      }

      private void reset() {
         this.pointer = 0;
      }
   }
}
