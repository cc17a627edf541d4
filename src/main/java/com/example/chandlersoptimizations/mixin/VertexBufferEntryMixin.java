/*
 * Gives each vertex buffer entry a page number and a way to rewrite its position, both reached
 * through the MutableVertexBufferEntry interface; the render list reads the page to choose which
 * per-page buffers an entry is written into.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.terrain.MutableVertexBufferEntry;

import net.minecraft.client.render.terrain.VertexBuffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VertexBuffer.Entry.class)
public abstract class VertexBufferEntryMixin implements MutableVertexBufferEntry {

    @Shadow
    public @Final @Mutable int position;

    /**
     * Defaults to 0, the page whose buffers share the render list's vanilla fields, until setPage
     * is called.
     */
    @Unique
    private int chandlersoptimizations$page;

    @Override
    public void chandlersoptimizations$setPosition(int position) {
        this.position = position;
    }

    @Override
    public int chandlersoptimizations$getPage() {
        return this.chandlersoptimizations$page;
    }

    @Override
    public void chandlersoptimizations$setPage(int page) {
        this.chandlersoptimizations$page = page;
    }
}
