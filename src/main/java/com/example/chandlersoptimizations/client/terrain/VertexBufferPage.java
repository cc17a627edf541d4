/*
 * Holds one page of vertex storage: its vbo value, its capacity and the list of entries placed in
 * it, all changeable by callers.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.render.terrain.VertexBuffer;

public final class VertexBufferPage {
   public int vbo;
   public long capacity;
   public final List<VertexBuffer.Entry> entries = new ArrayList();

   public VertexBufferPage(int vbo, long capacity) {
      this.vbo = vbo;
      this.capacity = capacity;
   }
}
