/*
 * Pools VertexData staging buffers in power-of-two size classes from minimumCapacity up to
 * maximumPooledCapacity. acquire rounds a request up to its class, reuses a retained buffer of
 * that class or allocates a new one, and wraps it in a Lease; Lease.release returns it through
 * recycle, which keeps it only while the per-class count and total retained bytes stay within
 * limits. Hit, miss, drop, leased and retained counters change under the pool's monitor and are
 * read together by snapshot. Requests above the largest class get an exact-size buffer that is
 * never retained.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayDeque;

import net.minecraft.client.render.terrain.VertexData;

final class MultiDrawStagingBufferPool {
   private static final int KIB = 1024;
   private static final int MIB = 1048576;
   private final int minimumCapacity;
   private final int maximumPooledCapacity;
   private final long maximumRetainedBytes;
   private final int maximumRetainedPerClass;
   private final ArrayDeque<VertexData>[] freeByClass;
   private long totalHits;
   private long totalMisses;
   private long totalDrops;
   private int leasedBuffers;
   private long leasedBytes;
   private int retainedBuffers;
   private long retainedBytes;

   private MultiDrawStagingBufferPool(int minimumCapacity, int maximumPooledCapacity, long maximumRetainedBytes, int maximumRetainedPerClass) {
      this.minimumCapacity = minimumCapacity;
      this.maximumPooledCapacity = maximumPooledCapacity;
      this.maximumRetainedBytes = maximumRetainedBytes;
      this.maximumRetainedPerClass = maximumRetainedPerClass;
      // One class per doubling; with a 64 KiB minimum and a 4 MiB maximum the loop yields 7
      // classes, 64 KiB through 4 MiB.
      int classes = 1;
      for (int capacity = minimumCapacity; capacity < maximumPooledCapacity; capacity <<= 1) {
         ++classes;
      }
      this.freeByClass = new ArrayDeque[classes];
      for (int i = 0; i < freeByClass.length; ++i) {
         freeByClass[i] = new ArrayDeque();
      }
   }

   /**
    * Reads system properties with clamps: minimum 4 to 1024 KiB (default 64), maximum 1 to 32 MiB
    * (default 4) and never below the minimum, retained total from the maximum pooled size up to
    * 512 MiB (default 64), and per-class limit 1 to 64 (default 32).
    */
   static MultiDrawStagingBufferPool createConfigured() {
      int minimumKiB = Math.max(4, Math.min(1024, Integer.getInteger("chandlersoptimizations.asyncMeshStagingPoolMinKiB", 64)));
      // Rounding to a power of two keeps every class an exact doubling of the minimum, which
      // classIndex and acquire rely on.
      int minimumCapacity = roundUpPowerOfTwo(minimumKiB * KIB);
      int maximumPooledMiB = Math.max(1, Math.min(32, Integer.getInteger("chandlersoptimizations.asyncMeshStagingPoolMaxMiB", 4)));
      int maximumPooledCapacity = Math.max(minimumCapacity, roundUpPowerOfTwo(maximumPooledMiB * MIB));
      int retainedMiB = Math.max(maximumPooledMiB, Math.min(512, Integer.getInteger("chandlersoptimizations.asyncMeshStagingPoolRetainedMiB", 64)));
      int retainedPerClass = Math.max(1, Math.min(64, Integer.getInteger("chandlersoptimizations.asyncMeshStagingPoolPerClassLimit", 32)));
      return new MultiDrawStagingBufferPool(minimumCapacity, maximumPooledCapacity, retainedMiB * 1048576L, retainedPerClass);
   }

   Lease acquire(int requiredCapacity) {
      if (requiredCapacity <= 0) {
         throw new IllegalArgumentException("Staging-buffer size must be positive");
      }
      int classIndex = classIndex(requiredCapacity);
      // A pooled request gets its full class size, for example 100000 bytes with a 65536-byte
      // minimum gives class 1 and 131072 bytes; an oversize request gets exactly what it asked
      // for.
      int capacity = classIndex >= 0 ? minimumCapacity << classIndex : requiredCapacity;
      VertexData vertexData = null;
      // Only the bookkeeping is done under the lock; a new buffer is allocated outside it.
      synchronized (this) {
         if (classIndex >= 0) {
            vertexData = freeByClass[classIndex].pollFirst();
         }
         if (vertexData != null) {
            --retainedBuffers;
            // Retained bytes are counted in class capacity, matching what recycle added.
            retainedBytes -= capacity;
            ++totalHits;
         } else {
            ++totalMisses;
         }
         ++leasedBuffers;
         leasedBytes += capacity;
      }

      if (vertexData == null) {
         boolean created = false;
         try {
            vertexData = new VertexData(capacity);
            created = true;
         } finally {
            // If allocation throws, the leased counts taken above are rolled back before the
            // exception leaves.
            if (!created) {
               synchronized (this) {
                  --leasedBuffers;
                  leasedBytes -= capacity;
               }
            }
         }
      }
      // Both reused and new buffers start empty with zero vertices.
      vertexData.buffer.clear();
      vertexData.vertexCount = 0;
      return new Lease(this, vertexData, capacity, classIndex);
   }

   synchronized Stats snapshot() {
      return new Stats(totalHits, totalMisses, totalDrops, leasedBuffers, leasedBytes, retainedBuffers,
              retainedBytes, maximumRetainedBytes, minimumCapacity, maximumPooledCapacity);
   }

   /**
    * Drops the buffer when it is oversize, its class already holds maximumRetainedPerClass
    * buffers, or keeping it would exceed maximumRetainedBytes; a dropped buffer is simply no
    * longer referenced by the pool.
    */
   private synchronized void recycle(VertexData vertexData, int capacity, int classIndex) {
      --leasedBuffers;
      leasedBytes -= capacity;
      vertexData.buffer.clear();
      vertexData.vertexCount = 0;
      if (classIndex < 0 || freeByClass[classIndex].size() >= maximumRetainedPerClass
              || retainedBytes + capacity > maximumRetainedBytes) {
         ++totalDrops;
         return;
      }
      // addFirst here and pollFirst in acquire hand out the most recently returned buffer first.
      freeByClass[classIndex].addFirst(vertexData);
      ++retainedBuffers;
      retainedBytes += capacity;
   }

   /**
    * Returns the smallest class whose capacity is at least the request, or -1 above the largest
    * class.
    */
   private int classIndex(int requiredCapacity) {
      if (requiredCapacity > maximumPooledCapacity) {
         return -1;
      }
      int capacity = minimumCapacity;
      int classIndex = 0;
      while (capacity < requiredCapacity) {
         capacity <<= 1;
         ++classIndex;
      }
      return classIndex;
   }

   /**
    * Rounds up to a power of two, for example 3000 gives 2048 then 4096, while 4096 stays 4096.
    */
   private static int roundUpPowerOfTwo(int value) {
      int candidate = Integer.highestOneBit(Math.max(1, value));
      return candidate == value ? value : candidate << 1;
   }

   /**
    * Owns one buffer until release; release runs at most once under the lease's own monitor and
    * calls recycle outside it, and vertexData throws after release.
    */
   static final class Lease {
      private final MultiDrawStagingBufferPool pool;
      private final int capacity;
      private final int classIndex;
      private VertexData vertexData;

      private Lease(MultiDrawStagingBufferPool pool, VertexData vertexData, int capacity, int classIndex) {
         this.pool = pool;
         this.vertexData = vertexData;
         this.capacity = capacity;
         this.classIndex = classIndex;
      }

      synchronized VertexData vertexData() {
         if (vertexData == null) {
            throw new IllegalStateException("Staging-buffer lease already released");
         }
         return vertexData;
      }

      void release() {
         VertexData released;
         synchronized (this) {
            released = vertexData;
            if (released == null) {
               return;
            }
            vertexData = null;
         }
         pool.recycle(released, capacity, classIndex);
      }
   }

   /**
    * Immutable copy of the counters taken under the pool lock, so its values are consistent with
    * each other.
    */
   static final class Stats {
      final long totalHits;
      final long totalMisses;
      final long totalDrops;
      final int leasedBuffers;
      final long leasedBytes;
      final int retainedBuffers;
      final long retainedBytes;
      final long maximumRetainedBytes;
      final int minimumCapacity;
      final int maximumPooledCapacity;

      private Stats(long totalHits, long totalMisses, long totalDrops, int leasedBuffers, long leasedBytes,
                    int retainedBuffers, long retainedBytes, long maximumRetainedBytes, int minimumCapacity,
                    int maximumPooledCapacity) {
         this.totalHits = totalHits;
         this.totalMisses = totalMisses;
         this.totalDrops = totalDrops;
         this.leasedBuffers = leasedBuffers;
         this.leasedBytes = leasedBytes;
         this.retainedBuffers = retainedBuffers;
         this.retainedBytes = retainedBytes;
         this.maximumRetainedBytes = maximumRetainedBytes;
         this.minimumCapacity = minimumCapacity;
         this.maximumPooledCapacity = maximumPooledCapacity;
      }
   }
}
