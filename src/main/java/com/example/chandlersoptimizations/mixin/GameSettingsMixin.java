/*
 * Extends the client settings object with three extra on/off options and rebuilds two existing
 * ones, keeping the static ClientToggleState holder in step with their values. During
 * construction, one hook runs just before loadOptions() to create the options and wire change
 * callbacks into ClientToggleState. A second hook runs just before saveOptions() to push the
 * loaded values across in one go and reselect the terrain renderer. The three getters expose the
 * new options through the access interface so the options screen can show them; they return null
 * until the constructor has reached the first hook.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ChandlersOptimizationsOptionsAccess;
import com.example.chandlersoptimizations.client.ClientToggleState;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.OptionBoolean;
import net.minecraft.client.option.OptionRange;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameSettings.class)
public abstract class GameSettingsMixin implements ChandlersOptimizationsOptionsAccess {

    @Shadow
    public OptionRange renderDistance;

    @Shadow
    public OptionBoolean enableMultiDrawRendering;

    @Unique
    private OptionBoolean chandlersoptimizations$buildFrustumCulling;
    @Unique
    private OptionBoolean chandlersoptimizations$holeFilling;
    @Unique
    private OptionBoolean chandlersoptimizations$aggressiveLoadSpeed;

    /**
     * Runs before loadOptions(), so the rebuilt and added options already exist when saved values
     * are read into them; their starting values come from whatever ClientToggleState holds at that
     * moment.
     */
    @Inject(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/option/GameSettings;loadOptions()V")
    )
    private void chandlersoptimizations$configureOptions(Minecraft minecraft, File workingDirectory, CallbackInfo ci) {
        // The old renderDistance option is taken out of the shared GameSettings.options collection
        // before a new one is built under the same key, so the collection does not keep the
        // replaced instance; enableMultiDrawRendering is handled the same way below.
        GameSettings.options.remove(renderDistance);
        renderDistance = new OptionRange((GameSettings) (Object) this, "renderDistance", 12, 2, 64);
        GameSettings.options.remove(enableMultiDrawRendering);
        enableMultiDrawRendering = new OptionBoolean((GameSettings) (Object) this, "enableMultiDrawRendering", true);
        chandlersoptimizations$buildFrustumCulling = new OptionBoolean(
                (GameSettings) (Object) this,
                "buildFrustumCulling",
                ClientToggleState.isBuildFrustumCullingEnabled()
        );
        // Each later change of this option is pushed into ClientToggleState through its callback;
        // the other two toggles follow the same pattern.
        chandlersoptimizations$buildFrustumCulling.addCallback(option -> ClientToggleState.setBuildFrustumCullingEnabled(option.value));
        chandlersoptimizations$holeFilling = new OptionBoolean(
                (GameSettings) (Object) this,
                "holeFilling",
                ClientToggleState.isHoleFillingEnabled()
        );
        chandlersoptimizations$holeFilling.addCallback(option -> ClientToggleState.setHoleFillingEnabled(option.value));
        chandlersoptimizations$aggressiveLoadSpeed = new OptionBoolean(
                (GameSettings) (Object) this,
                "aggressiveLoadSpeed",
                ClientToggleState.isAggressiveLoadSpeedEnabled()
        );
        chandlersoptimizations$aggressiveLoadSpeed.addCallback(option -> ClientToggleState.setAggressiveLoadSpeedEnabled(option.value));
        // Switching multi-draw rendering re-checks which terrain renderer is in use, using the
        // Minecraft instance passed to the constructor.
        enableMultiDrawRendering.addCallback(option -> ClientToggleState.ensureSelectedTerrainRenderer(minecraft));
    }

    /**
     * Runs before saveOptions(), after loading, and copies all three current values into
     * ClientToggleState directly instead of relying on the callbacks, then reselects the terrain
     * renderer once.
     */
    @Inject(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/option/GameSettings;saveOptions()V")
    )
    private void chandlersoptimizations$syncTerrainBackendState(Minecraft minecraft, File workingDirectory, CallbackInfo ci) {
        ClientToggleState.setBuildFrustumCullingEnabled(chandlersoptimizations$buildFrustumCulling.value);
        ClientToggleState.setHoleFillingEnabled(chandlersoptimizations$holeFilling.value);
        ClientToggleState.setAggressiveLoadSpeedEnabled(chandlersoptimizations$aggressiveLoadSpeed.value);
        ClientToggleState.ensureSelectedTerrainRenderer(minecraft);
    }

    @Override
    public OptionBoolean chandlersoptimizations$getBuildFrustumCullingOption() {
        return chandlersoptimizations$buildFrustumCulling;
    }

    @Override
    public OptionBoolean chandlersoptimizations$getHoleFillingOption() {
        return chandlersoptimizations$holeFilling;
    }

    @Override
    public OptionBoolean chandlersoptimizations$getAggressiveLoadSpeedOption() {
        return chandlersoptimizations$aggressiveLoadSpeed;
    }
}
