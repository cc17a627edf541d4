/*
 * Wraps the block-changed notification that setLightValue sends, so listeners can see it as a
 * lighting update through BlockUpdateContext. Only the outermost call enters and exits that state.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.chunk.BlockUpdateContext;

import net.minecraft.core.world.LevelListener;
import net.minecraft.core.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(World.class)
public abstract class WorldLightingUpdateMixin {

	@Redirect(
		method = "setLightValue",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/core/world/LevelListener;blockChanged(III)V")
	)
	private void chandlersoptimizations$markLightingBlockChange(LevelListener listener, int x, int y, int z) {
		// This call is nested inside an active lighting update, so the notification is forwarded
		// without entering again.
		if (BlockUpdateContext.isLightingUpdate()) {
			listener.blockChanged(x, y, z);
			return;
		}
		BlockUpdateContext.enterLightingUpdate();
		// The finally block clears the state even when a listener throws.
		try {
			listener.blockChanged(x, y, z);
		} finally {
			BlockUpdateContext.exitLightingUpdate();
		}
	}
}
