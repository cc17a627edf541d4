/*
 * Lets callers move a vertex buffer entry by setting its position and reading or setting its page.
 */
package com.example.chandlersoptimizations.client.terrain;

public interface MutableVertexBufferEntry {
   void chandlersoptimizations$setPosition(int position);

   int chandlersoptimizations$getPage();

   void chandlersoptimizations$setPage(int page);
}
