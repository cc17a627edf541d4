/*
 * Gives each thread its own list of reusable AABB objects handed out in order by acquire. reset
 * rewinds the cursor so the same objects are overwritten on the next pass, and clear discards the
 * thread's pool. A returned box holds its values only until its slot is handed out again after a
 * reset.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.util.phys.AABB;

public final class ThreadLocalAabbPool {
   private static final ThreadLocal<ThreadLocalAabbPool.Pool> POOL = new ThreadLocal<ThreadLocalAabbPool.Pool>() {
      @Override
      protected ThreadLocalAabbPool.Pool initialValue() {
         return new ThreadLocalAabbPool.Pool();
      }
   };

   private ThreadLocalAabbPool() {
   }

   public static AABB acquire(double x1, double y1, double z1, double x2, double y2, double z2) {
      return POOL.get().acquire(x1, y1, z1, x2, y2, z2);
   }

   public static void reset() {
      POOL.get().reset();
   }

   public static void clear() {
      POOL.remove();
   }

   private static final class Pool {
      private final List<AABB> entries = new ArrayList();
      private int pointer;

      private Pool() {
      }

      private AABB acquire(double x1, double y1, double z1, double x2, double y2, double z2) {
         AABB entry;
         // The list grows by one permanent box only when every slot has been handed out since the
         // last reset.
         if (this.pointer >= this.entries.size()) {
            entry = AABB.getPermanentBB(x1, y1, z1, x2, y2, z2);
            this.entries.add(entry);
         } else {
            entry = this.entries.get(this.pointer);
            entry.set(x1, y1, z1, x2, y2, z2);
         }

         ++this.pointer;
         return entry;
      }

      private void reset() {
         this.pointer = 0;
      }
   }
}
