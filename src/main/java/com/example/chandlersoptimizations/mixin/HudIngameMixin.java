package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.render.FontRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the profiler overlay on top of the HUD while the profiler is on. The lines are those of
 * the latest frame sample, so they lag the frame being drawn by one frame.
 */
@Mixin(HudIngame.class)
public abstract class HudIngameMixin {
    @Unique
    private static final int CHANDLERSOPTIMIZATIONS_LINE_HEIGHT = 10;
    @Unique
    private static final int CHANDLERSOPTIMIZATIONS_TEXT_COLOR = 0xFFFFFF;

    @Shadow
    @Final
    protected Minecraft mc;

    @Inject(method = "renderGameOverlay(FZII)V", at = @At("TAIL"))
    private void chandlersoptimizations$drawProfilerOverlay(float partialTick, boolean guiOpen, int mouseX,
                                                            int mouseY, CallbackInfo ci) {
        if (!ClientProfilerState.isProfilerEnabled()) {
            return;
        }
        ClientProfilerState.FrameSample sample = ClientProfilerState.getLatestSample();
        FontRenderer fontRenderer = mc != null ? mc.fontRenderer : null;
        // Nothing to draw before the first profiled frame has ended.
        if (sample == null || fontRenderer == null) {
            return;
        }
        int y = 2;
        for (String line : ClientProfilerState.formatProfilerLines(sample)) {
            fontRenderer.drawStringWithShadow(line, 2, y, CHANDLERSOPTIMIZATIONS_TEXT_COLOR);
            y += CHANDLERSOPTIMIZATIONS_LINE_HEIGHT;
        }
    }
}
