package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.terrain.ChunkRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads whether a renderer has been compiled at least once; together with isEmpty() this decides
 * whether a section counts as renderable.
 */
@Mixin(ChunkRenderer.class)
public interface ChunkRendererAccessor {
    @Accessor("compiled")
    boolean chandlersoptimizations$isCompiled();
}
