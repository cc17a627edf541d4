/*
 * Copies finished tessellator output into standalone VertexData, either newly allocated or taken
 * from a staging-pool lease, after marking the tessellator as no longer drawing. Only the bytes
 * before the source buffer's position are copied, and a source with no vertices or no bytes yields
 * null. Also hashes vertex bytes, vertex count and configuration so meshes can be compared.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.nio.ByteBuffer;

import net.minecraft.client.render.terrain.VertexConfig;
import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.client.render.tessellator.TessellatorStandard;

public final class MultiDrawVertexData {
   private MultiDrawVertexData() {
   }

   /**
    * Clears the drawing flag before copying and returns null when nothing was drawn.
    */
   public static VertexData finishMeshPass(TessellatorStandard tessellator) {
      tessellator.drawing = false;
      return copy(tessellator.data);
   }

   static MultiDrawStagingBufferPool.Lease finishPooledMeshPass(
           TessellatorStandard tessellator, MultiDrawStagingBufferPool pool) {
      tessellator.drawing = false;
      return copyToPool(tessellator.data, pool);
   }

   public static VertexData copy(VertexData source) {
      if (source == null || source.vertexCount <= 0) {
         return null;
      }

      // The write position marks how many bytes the tessellator produced.
      int byteCount = source.buffer.position();
      if (byteCount <= 0) {
         return null;
      }

      VertexData copy = new VertexData(byteCount);
      copy.config = source.config.copy();
      copy.vertexCount = source.vertexCount;

      // The duplicate shares the bytes but has its own position and limit, so flipping it to read
      // 0 to position leaves the source's write position untouched.
      ByteBuffer duplicate = source.buffer.duplicate();
      duplicate.flip();
      copy.buffer.clear();
      copy.buffer.put(duplicate);
      return copy;
   }

   private static MultiDrawStagingBufferPool.Lease copyToPool(
           VertexData source, MultiDrawStagingBufferPool pool) {
      if (source == null || source.vertexCount <= 0) {
         return null;
      }

      int byteCount = source.buffer.position();
      if (byteCount <= 0) {
         return null;
      }

      // The lease may hold a larger class-size buffer than byteCount, so the put always fits.
      MultiDrawStagingBufferPool.Lease lease = pool.acquire(byteCount);
      // If any step throws, the lease goes back to the pool; on success the caller owns the lease
      // and must release it.
      boolean transferred = false;
      try {
         VertexData copy = lease.vertexData();
         copyConfig(source.config, copy.config);
         copy.vertexCount = source.vertexCount;

         ByteBuffer duplicate = source.buffer.duplicate();
         duplicate.flip();
         copy.buffer.clear();
         copy.buffer.put(duplicate);
         transferred = true;
         return lease;
      } finally {
         if (!transferred) {
            lease.release();
         }
      }
   }

   /**
    * Overwrites the pooled buffer's existing config in place, replacing the attribute list whole
    * so entries from an earlier lease do not remain.
    */
   private static void copyConfig(VertexConfig source, VertexConfig target) {
      target.drawMode = source.drawMode;
      target.enableColor = source.enableColor;
      target.enableTexture = source.enableTexture;
      target.enableNormal = source.enableNormal;
      target.enableLightmap = source.enableLightmap;
      target.attributes.clear();
      target.attributes.addAll(source.attributes);
   }

   // FNV-1a over the buffer bytes, then the vertex count and config signature.
   static long hash(VertexData data) {
      // Null or empty data hashes to 0; otherwise each byte is folded in, then the vertex count
      // and config signature each as one more step.
      if (data == null || data.vertexCount <= 0) {
         return 0L;
      }

      long hash = 0xcbf29ce484222325L;
      ByteBuffer duplicate = data.buffer.duplicate();
      duplicate.flip();
      while (duplicate.hasRemaining()) {
         hash ^= duplicate.get() & 0xffL;
         hash *= 0x100000001b3L;
      }
      hash ^= data.vertexCount & 0xffffffffL;
      hash *= 0x100000001b3L;
      hash ^= configSignature(data.config) & 0xffffffffL;
      hash *= 0x100000001b3L;
      return hash;
   }

   /**
    * Polynomial hash with multiplier 31 over draw mode, the four flags, vertex size and the
    * attribute list's hash; null gives 0.
    */
   static int configSignature(VertexConfig config) {
      if (config == null) {
         return 0;
      }

      int hash = config.drawMode;
      hash = hash * 31 + (config.enableColor ? 1 : 0);
      hash = hash * 31 + (config.enableTexture ? 1 : 0);
      hash = hash * 31 + (config.enableNormal ? 1 : 0);
      hash = hash * 31 + (config.enableLightmap ? 1 : 0);
      hash = hash * 31 + config.getVertexSize();
      hash = hash * 31 + config.attributes.hashCode();
      return hash;
   }
}
