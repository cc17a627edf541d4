package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.terrain.ChunkRenderer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the renderer grid, so MinecraftMixin can count sections in a vanilla launch, where
 * RenderGlobalMixin is not applied. The array and its entries may be null before the first
 * renderer load.
 */
@Mixin(RenderGlobal.class)
public interface RenderGlobalAccessor {
    @Accessor("chunkRenderers")
    ChunkRenderer[] chandlersoptimizations$getChunkRenderers();
}
