package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Part of the vanilla launch set. The vanilla-launch section count needs nothing from the
 * multi-draw terrain renderer beyond what ChunkRenderer exposes, so no member is declared.
 */
@Mixin(TerrainRendererMultiDraw.class)
public interface TerrainRendererMultiDrawAccessor {
}
