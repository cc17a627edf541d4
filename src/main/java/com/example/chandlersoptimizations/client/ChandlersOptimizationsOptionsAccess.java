/*
 * Declares three getters, each returning an OptionBoolean, for the build frustum culling, hole
 * filling and aggressive load speed options.
 */
package com.example.chandlersoptimizations.client;

import net.minecraft.client.option.OptionBoolean;

public interface ChandlersOptimizationsOptionsAccess {
    OptionBoolean chandlersoptimizations$getBuildFrustumCullingOption();

    OptionBoolean chandlersoptimizations$getHoleFillingOption();

    OptionBoolean chandlersoptimizations$getAggressiveLoadSpeedOption();
}
