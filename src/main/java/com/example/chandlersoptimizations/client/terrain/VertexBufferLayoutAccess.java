/*
 * Exposes a vertex buffer's layout version, its page count and each page's vbo value.
 */
package com.example.chandlersoptimizations.client.terrain;

public interface VertexBufferLayoutAccess {
   long chandlersoptimizations$getLayoutVersion();

   int chandlersoptimizations$getPageCount();

   int chandlersoptimizations$getPageVbo(int pageIndex);
}
