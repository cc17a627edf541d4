/*
 * Collects vertex-buffer entry removals made between begin and end on one thread, then queues them
 * as a batch whose flush work is split into small units that can be spread over several calls.
 * begin nests through a depth counter, defer records the entry together with the render list and
 * vertex buffer it touches, and the outermost end turns that record into a PendingBatch appended
 * to a static FIFO queue. drainPending and flushPending then run units from the head batch, each
 * unit being one render-list flush or one numbered removal unit of one vertex buffer. clearPending
 * discards queued work and any open batch.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;

import net.minecraft.client.render.terrain.RenderList;
import net.minecraft.client.render.terrain.VertexBuffer;

public final class MultiDrawRemovalBatch {
   /**
    * Batches sit in the order their outermost end ran, and the drain methods only ever work on the
    * head batch.
    */
   private static final ArrayDeque<MultiDrawRemovalBatch.PendingBatch> PENDING_BATCHES = new ArrayDeque();
   /**
    * The thread that owns the open batch, or null when none is open; only this thread may call
    * defer or close the batch.
    */
   private static Thread activeThread;
   /**
    * Counts nested begin calls so that only the matching outermost end queues the batch.
    */
   private static int depth;
   /**
    * Identity maps used as sets, keyed by reference so objects that compare equal stay distinct;
    * the Boolean values are never read.
    */
   private static IdentityHashMap<VertexBuffer.Entry, Boolean> removedEntries;
   private static IdentityHashMap<RenderList, Boolean> touchedRenderLists;
   private static IdentityHashMap<VertexBuffer, Boolean> touchedVertexBuffers;

   private MultiDrawRemovalBatch() {
   }

   /**
    * Reentrant on the owning thread and throws if another thread holds a batch; for example begin,
    * begin, end, end moves depth 1, 2, 1, 0, and only the last end queues anything.
    */
   public static void begin() {
      Thread thread = Thread.currentThread();
      if (activeThread == thread) {
         ++depth;
      } else if (activeThread != null) {
         throw new IllegalStateException("MultiDraw removal batch is active on another thread");
      } else {
         activeThread = thread;
         depth = 1;
         removedEntries = new IdentityHashMap();
         touchedRenderLists = new IdentityHashMap();
         touchedVertexBuffers = new IdentityHashMap();
      }
   }

   public static boolean isActive() {
      return activeThread == Thread.currentThread();
   }

   /**
    * Valid only inside begin and end on the calling thread; repeated entries, lists or buffers
    * collapse to one key each.
    */
   public static void defer(RenderList renderList, VertexBuffer vertexBuffer, VertexBuffer.Entry entry) {
      if (!isActive() || renderList == null || vertexBuffer == null || entry == null) {
         throw new IllegalStateException("Invalid deferred MultiDraw removal");
      }

      removedEntries.put(entry, Boolean.TRUE);
      touchedRenderLists.put(renderList, Boolean.TRUE);
      touchedVertexBuffers.put(vertexBuffer, Boolean.TRUE);
   }

   /**
    * Calling end on a thread with no open batch does nothing.
    */
   public static void end() {
      if (!isActive()) {
         return;
      }

      if (--depth > 0) {
         return;
      }

      // The finally block resets the state even if building the batch throws, so a later begin is
      // not blocked by a stale owner.
      try {
         if (removedEntries != null && !removedEntries.isEmpty()) {
            // The entry map is handed over as is, which is sound only because the field is nulled
            // right after; the key arrays fix the order in which lists and buffers will be
            // flushed.
            PENDING_BATCHES.addLast(new MultiDrawRemovalBatch.PendingBatch(removedEntries, touchedRenderLists.keySet().toArray(new RenderList[touchedRenderLists.size()]), touchedVertexBuffers.keySet().toArray(new VertexBuffer[touchedVertexBuffers.size()])));
         }
      } finally {
         removedEntries = null;
         touchedRenderLists = null;
         touchedVertexBuffers = null;
         activeThread = null;
         depth = 0;
      }
   }

   /**
    * Returns the units run, stopping at maxUnits or once the elapsed time reaches budgetNanos; the
    * time is checked after each unit, so one unit always runs when work is pending. Batches that
    * are used up are dropped without counting. For example, with maxUnits 3, a head batch with 1
    * unit left and a next batch with 5, it runs 1 unit, removes the empty head, runs 2 more and
    * returns 3.
    */
   public static int drainPending(int maxUnits, long budgetNanos) {
      if (isActive() || maxUnits <= 0 || PENDING_BATCHES.isEmpty()) {
         return 0;
      }

      long start = System.nanoTime();
      int processed = 0;
      while (processed < maxUnits && !PENDING_BATCHES.isEmpty()) {
         MultiDrawRemovalBatch.PendingBatch batch = PENDING_BATCHES.peekFirst();
         if (!batch.drainOne()) {
            PENDING_BATCHES.removeFirst();
            continue;
         }

         ++processed;
         if (System.nanoTime() - start >= budgetNanos) {
            break;
         }
      }

      return processed;
   }

   /**
    * Sums the remaining units of every queued batch, saturating at Integer.MAX_VALUE instead of
    * overflowing.
    */
   public static int pendingUnits() {
      int total = 0;
      for (MultiDrawRemovalBatch.PendingBatch batch : PENDING_BATCHES) {
         int remaining = batch.remainingUnits();
         if (Integer.MAX_VALUE - total < remaining) {
            return Integer.MAX_VALUE;
         }
         total += remaining;
      }
      return total;
   }

   /**
    * Runs every queued unit with no unit or time limit, unlike drainPending.
    */
   public static void flushPending() {
      while (!PENDING_BATCHES.isEmpty()) {
         MultiDrawRemovalBatch.PendingBatch batch = PENDING_BATCHES.peekFirst();
         if (!batch.drainOne()) {
            PENDING_BATCHES.removeFirst();
         }
      }
   }

   /**
    * Drops queued batches without flushing them and abandons an open batch whatever thread owns
    * it.
    */
   public static void clearPending() {
      PENDING_BATCHES.clear();
      removedEntries = null;
      touchedRenderLists = null;
      touchedVertexBuffers = null;
      activeThread = null;
      depth = 0;
   }

   /**
    * Cursor over one batch's work: first each render list once, then each vertex buffer's units
    * from 0 up to its current unit count.
    */
   private static final class PendingBatch {
      private final IdentityHashMap<VertexBuffer.Entry, Boolean> removedEntries;
      private final RenderList[] renderLists;
      private final VertexBuffer[] vertexBuffers;
      private int renderListIndex;
      private int vertexBufferIndex;
      private int vertexBufferUnitIndex;

      private PendingBatch(IdentityHashMap<VertexBuffer.Entry, Boolean> removedEntries, RenderList[] renderLists, VertexBuffer[] vertexBuffers) {
         this.removedEntries = removedEntries;
         this.renderLists = renderLists;
         this.vertexBuffers = vertexBuffers;
      }

      /**
       * Runs one unit and returns true, or returns false once nothing remains. A buffer's unit
       * count is read again on each call, and a buffer with zero units is skipped within the same
       * call.
       */
      private boolean drainOne() {
         if (renderListIndex < renderLists.length) {
            RenderList renderList = renderLists[renderListIndex++];
            ((BatchedRenderListRemovalAccess)renderList).chandlersoptimizations$flushBatchedRemovals(removedEntries);
            return true;
         }

         while (vertexBufferIndex < vertexBuffers.length) {
            VertexBuffer vertexBuffer = vertexBuffers[vertexBufferIndex];
            BatchedVertexBufferRemovalAccess access = (BatchedVertexBufferRemovalAccess)vertexBuffer;
            int units = access.chandlersoptimizations$getBatchedRemovalUnitCount();
            if (vertexBufferUnitIndex < units) {
               int unit = vertexBufferUnitIndex++;
               access.chandlersoptimizations$flushBatchedRemovalUnit(removedEntries, unit);
               return true;
            }

            ++vertexBufferIndex;
            vertexBufferUnitIndex = 0;
         }

         return false;
      }

      /**
       * Only the buffer under the cursor has its finished units subtracted, clamped at zero; for
       * example, with both render lists done, unit counts [4, 3] and unit index 1 on buffer 0, it
       * returns 0 + 3 + 3 = 6.
       */
      private int remainingUnits() {
         int total = renderLists.length - renderListIndex;
         for (int i = vertexBufferIndex; i < vertexBuffers.length; ++i) {
            int units = ((BatchedVertexBufferRemovalAccess)vertexBuffers[i]).chandlersoptimizations$getBatchedRemovalUnitCount();
            if (i == vertexBufferIndex) {
               units = Math.max(0, units - vertexBufferUnitIndex);
            }
            if (Integer.MAX_VALUE - total < units) {
               return Integer.MAX_VALUE;
            }
            total += units;
         }
         return total;
      }
   }
}
