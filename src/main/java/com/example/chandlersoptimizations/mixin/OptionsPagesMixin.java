/*
 * At the end of the options pages' static setup, appends one category to the video page with a
 * toggle for multi-draw rendering and toggles for the three options added to the settings object.
 * The cast to the access interface works because the settings mixin implements it on GameSettings.
 * It requires mc.gameSettings to have been constructed already, since the getters return null
 * until the settings constructor has run.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ChandlersOptimizationsOptionsAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsPages.class)
public abstract class OptionsPagesMixin {

    @Shadow
    private static @Final Minecraft mc;

    @Shadow
    public static OptionsPage VIDEO;

    @Inject(method = "init", at = @At("TAIL"))
    private static void chandlersoptimizations$addOptions(CallbackInfo ci) {
        ChandlersOptimizationsOptionsAccess optionsAccess = (ChandlersOptimizationsOptionsAccess) mc.gameSettings;
        VIDEO.withComponent(
                new OptionsCategory("mod.chandlersoptimizations.name")
                        .withComponent(new BooleanOptionComponent(mc.gameSettings.enableMultiDrawRendering))
                        .withComponent(new BooleanOptionComponent(optionsAccess.chandlersoptimizations$getBuildFrustumCullingOption()))
                        .withComponent(new BooleanOptionComponent(optionsAccess.chandlersoptimizations$getHoleFillingOption()))
                        .withComponent(new BooleanOptionComponent(optionsAccess.chandlersoptimizations$getAggressiveLoadSpeedOption()))
        );
    }
}
