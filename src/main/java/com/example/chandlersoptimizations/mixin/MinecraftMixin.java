package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientBenchmarkRunner;
import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Timer;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.window.GameWindowGLFW;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Game loop instrumentation, applied in every launch mode: drives the benchmark once per client
 * tick, times each preparation step of a frame, and ends every rendered frame in the profiler.
 * Each redirect makes the original call on the original receiver and only adds timing around it.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * Reused every frame; only read and written on the render thread.
     */
    @Unique
    private final ClientProfilerState.SectionTally chandlersoptimizations$sectionTally =
            new ClientProfilerState.SectionTally();

    @Unique
    private Minecraft chandlersoptimizations$self() {
        return (Minecraft) (Object) this;
    }

    @Inject(method = "runGameLoop", at = @At("HEAD"))
    private void chandlersoptimizations$startGameLoop(CallbackInfo ci) {
        ClientProfilerState.markGameLoopStart();
    }

    /**
     * Runs before the game's own tick, so it happens exactly once per tick even if the tick
     * returns early. The benchmark does nothing unless it was enabled at launch.
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void chandlersoptimizations$tickBenchmark(CallbackInfo ci) {
        long start = System.nanoTime();
        ClientBenchmarkRunner.tick(chandlersoptimizations$self());
        ClientProfilerState.recordPrepBenchmarkTime(System.nanoTime() - start);
    }

    /**
     * Ends the frame after the window update. The cost of this step, including the vanilla-launch
     * section count, is recorded after the sample is built and so shows up in the next sample's
     * prep_profiler_ms.
     */
    @Inject(method = "runGameLoop", at = @At("RETURN"))
    private void chandlersoptimizations$endFrame(CallbackInfo ci) {
        long start = System.nanoTime();
        Minecraft minecraft = chandlersoptimizations$self();
        // With RenderGlobalMixin applied, it reports these figures itself.
        if (ClientProfilerState.isVanillaLaunch() && ClientProfilerState.isProfilerEnabled()) {
            chandlersoptimizations$tallyVanillaSections(minecraft);
        }
        ClientProfilerState.endFrame(minecraft);
        ClientProfilerState.recordPrepProfilerTime(System.nanoTime() - start);
    }

    /**
     * Counts the renderer grid the way the modded path counts its active set: renderable means
     * compiled and not empty, onscreen additionally visible and not occluded.
     */
    @Unique
    private void chandlersoptimizations$tallyVanillaSections(Minecraft minecraft) {
        RenderGlobal renderGlobal = minecraft.renderGlobal;
        if (renderGlobal == null) {
            return;
        }
        ChunkRenderer[] renderers = ((RenderGlobalAccessor) renderGlobal).chandlersoptimizations$getChunkRenderers();
        if (renderers == null) {
            return;
        }
        ICamera camera = minecraft.activeCamera;
        float partialTicks = minecraft.timer != null ? minecraft.timer.partialTicks : 0.0F;
        ClientProfilerState.SectionTally tally = chandlersoptimizations$sectionTally;
        tally.begin(camera != null,
                camera != null ? camera.getX(partialTicks) : 0.0D,
                camera != null ? camera.getY(partialTicks) : 0.0D,
                camera != null ? camera.getZ(partialTicks) : 0.0D);
        for (ChunkRenderer renderer : renderers) {
            if (renderer == null) {
                continue;
            }
            tally.add(((ChunkRendererAccessor) renderer).chandlersoptimizations$isCompiled(),
                    renderer.isEmpty(),
                    renderer.visible,
                    renderer.occlusionVisible,
                    renderer.posX,
                    renderer.posY,
                    renderer.posZ);
        }
        tally.publish();
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;checkHousekeeping()V"))
    private void chandlersoptimizations$timeHousekeeping(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.checkHousekeeping();
        ClientProfilerState.recordPrepHousekeepingTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Timer;advanceTime()V"))
    private void chandlersoptimizations$timeTimer(Timer timer) {
        long start = System.nanoTime();
        timer.advanceTime();
        ClientProfilerState.recordPrepTimerTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;handleInput()V"))
    private void chandlersoptimizations$timeInput(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.handleInput();
        ClientProfilerState.recordPrepInputTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;updateNetwork()V"))
    private void chandlersoptimizations$timeNetwork(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.updateNetwork();
        ClientProfilerState.recordPrepNetworkTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;updateLighting()V"))
    private void chandlersoptimizations$timeLighting(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.updateLighting();
        ClientProfilerState.recordPrepLightingTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;updateAudio()V"))
    private void chandlersoptimizations$timeAudio(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.updateAudio();
        ClientProfilerState.recordPrepAudioTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;setupRender()V"))
    private void chandlersoptimizations$timeRenderSetup(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.setupRender();
        ClientProfilerState.recordPrepRenderSetupTime(System.nanoTime() - start);
    }

    /**
     * The renderer update and the frame render are the world part of the loop and are left out of
     * prep_ms; they are timed only so endFrame can subtract them.
     */
    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/WorldRenderer;updateRenderer()V"))
    private void chandlersoptimizations$timeRendererUpdate(WorldRenderer worldRenderer) {
        long start = System.nanoTime();
        worldRenderer.updateRenderer();
        ClientProfilerState.recordGameLoopRenderTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/WorldRenderer;updateCameraAndRender(F)V"))
    private void chandlersoptimizations$timeFrameRender(WorldRenderer worldRenderer, float partialTicks) {
        long start = System.nanoTime();
        worldRenderer.updateCameraAndRender(partialTicks);
        ClientProfilerState.recordGameLoopRenderTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;renderOverlay()V"))
    private void chandlersoptimizations$timeOverlay(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.renderOverlay();
        ClientProfilerState.recordPrepOverlayTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;finishRender()V"))
    private void chandlersoptimizations$timeRenderFinish(Minecraft minecraft) {
        long start = System.nanoTime();
        minecraft.finishRender();
        ClientProfilerState.recordPrepRenderFinishTime(System.nanoTime() - start);
    }

    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;checkGLError(Ljava/lang/String;)V"))
    private void chandlersoptimizations$timeGlCheck(Minecraft minecraft, String where) {
        long start = System.nanoTime();
        minecraft.checkGLError(where);
        ClientProfilerState.recordPrepGlCheckTime(System.nanoTime() - start);
    }

    /**
     * The whole window update. GameWindowGLFWMixin times its parts where it is applied.
     */
    @Redirect(method = "runGameLoop",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/window/GameWindowGLFW;update()V"))
    private void chandlersoptimizations$timeDisplay(GameWindowGLFW gameWindow) {
        long start = System.nanoTime();
        gameWindow.update();
        ClientProfilerState.recordPrepDisplayTime(System.nanoTime() - start);
    }
}
