/*
 * Instruments the world renderer. It times the whole frame, the world render, HUD, GUI and each
 * world drawing step into ClientProfilerState, and brackets several steps with numbered
 * ClientGpuProfiler phases. It polls the optimization toggle before each renderer update. It also
 * spends part of the FPS-limiter sleep on queued chunk work. renderWorld's HEAD seeds a segment
 * clock, and each step records the gap since the previous one, as setup or overhead. renderWorld's
 * TAIL records the tail and opens an idle window that the sleep redirect consumes, so chunk work
 * runs at most once per rendered world and only after it finishes.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientGpuProfiler;
import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.TerrainRenderer;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldRenderer.class)
public abstract class WorldRendererMixin {
    /**
     * Part of every limiter sleep that is never offered to chunk work. It comes from a system
     * property, defaults to 2 ms and is floored at 0.5 ms.
     */
    @Unique
    private static final long CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_SLEEP_RESERVE_NANOS =
            Math.max(500_000L, Long.getLong("chandlersoptimizations.idleChunkSleepReserveNanos", 2_000_000L));
    /**
     * Smallest budget worth starting chunk work for; a smaller offered budget just sleeps. Default
     * 1 ms, floored at 0.25 ms.
     */
    @Unique
    private static final long CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_MIN_BUDGET_NANOS =
            Math.max(250_000L, Long.getLong("chandlersoptimizations.idleChunkMinBudgetNanos", 1_000_000L));
    /**
     * Cap on the chunk-work budget per sleep. Default 50 ms, and it is raised to the minimum
     * budget if configured below it, so max is never less than min.
     */
    @Unique
    private static final long CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_MAX_BUDGET_NANOS =
            Math.max(CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_MIN_BUDGET_NANOS,
                    Long.getLong("chandlersoptimizations.idleChunkMaxBudgetNanos", 50_000_000L));

    @Shadow
    public Minecraft mc;

    @Shadow
    protected abstract void renderRainSnow(float partialTick);

    @Unique
    private long chandlersoptimizations$updateCameraAndRenderStartNanos;

    /**
     * Start of the current renderWorld call, used for total world time at TAIL.
     */
    @Unique
    private long chandlersoptimizations$renderWorldStartNanos;

    /**
     * End time of the most recent profiled world step, seeded with the renderWorld start. It is
     * set to 0 at TAIL, and 0 means no segment is open, so a step timed outside renderWorld
     * records no gap.
     */
    @Unique
    private long chandlersoptimizations$lastWorldProfileSegmentNanos;

    /**
     * Steps started since renderWorld began; 0 routes the next gap into setup time instead of
     * overhead.
     */
    @Unique
    private int chandlersoptimizations$worldProfileSegmentIndex;

    /**
     * True only between the end of renderWorld and either the next frame start or the idle chunk
     * run that consumes it.
     */
    @Unique
    private boolean chandlersoptimizations$postWorldIdleWindowAvailable;

    /**
     * Polls the toggle first so that ensureSelectedTerrainRenderer sees the state just polled,
     * before the renderer updates this tick.
     */
    @Inject(method = "updateRenderer", at = @At("HEAD"))
    private void chandlersoptimizations$pollOptimizationToggle(CallbackInfo ci) {
        ClientToggleState.pollToggle(mc);
        ClientToggleState.ensureSelectedTerrainRenderer(mc);
    }

    @Inject(method = "updateCameraAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$startRenderTimer(float partialTick, CallbackInfo ci) {
        chandlersoptimizations$updateCameraAndRenderStartNanos = System.nanoTime();
        // Cleared at frame start so a limiter sleep reached before this frame's world render has
        // finished, or in a frame with no world render, does no chunk work.
        chandlersoptimizations$postWorldIdleWindowAvailable = false;
    }

    @Inject(method = "updateCameraAndRender", at = @At("TAIL"))
    private void chandlersoptimizations$stopRenderTimer(float partialTick, CallbackInfo ci) {
        ClientProfilerState.recordRenderTime(System.nanoTime() - chandlersoptimizations$updateCameraAndRenderStartNanos);
    }

    /**
     * Seeds the segment clock with the world start so the first step's gap counts as setup, and
     * tells a render global that supports idle chunk work that a new frame began.
     */
    @Inject(method = "renderWorld", at = @At("HEAD"))
    private void chandlersoptimizations$startWorldTimer(float partialTicks, long updateRenderersUntil, CallbackInfo ci) {
        chandlersoptimizations$renderWorldStartNanos = System.nanoTime();
        chandlersoptimizations$lastWorldProfileSegmentNanos = chandlersoptimizations$renderWorldStartNanos;
        chandlersoptimizations$worldProfileSegmentIndex = 0;

        if (mc != null && mc.renderGlobal instanceof IdleChunkWorkAccess idleChunkWorkAccess) {
            idleChunkWorkAccess.chandlersoptimizations$beginChunkRenderFrame();
        }
    }

    /**
     * Tail time runs from the last step's end, or from the world start if no step ran. The segment
     * clock is then zeroed so later step redirects record no stray gap, and the idle window opens.
     */
    @Inject(method = "renderWorld", at = @At("TAIL"))
    private void chandlersoptimizations$stopWorldTimer(float partialTicks, long updateRenderersUntil, CallbackInfo ci) {
        long stopNanos = System.nanoTime();
        if (chandlersoptimizations$lastWorldProfileSegmentNanos > 0L) {
            ClientProfilerState.recordWorldTailTime(stopNanos - chandlersoptimizations$lastWorldProfileSegmentNanos);
        }
        ClientProfilerState.recordWorldTime(stopNanos - chandlersoptimizations$renderWorldStartNanos);
        chandlersoptimizations$lastWorldProfileSegmentNanos = 0L;
        chandlersoptimizations$postWorldIdleWindowAvailable = true;
    }

    /**
     * Wraps the HUD draw call with wall-clock timing; arguments pass through unchanged.
     */
    @Redirect(
            method = "updateCameraAndRender",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/hud/HudIngame;renderGameOverlay(FZII)V"
            )
    )
    private void chandlersoptimizations$timeHud(HudIngame hudIngame, float partialTicks, boolean guiOpen, int mouseX, int mouseY) {
        long startNanos = System.nanoTime();
        hudIngame.renderGameOverlay(partialTicks, guiOpen, mouseX, mouseY);
        ClientProfilerState.recordHudTime(System.nanoTime() - startNanos);
    }

    /**
     * Wraps the open screen's render call with wall-clock timing.
     */
    @Redirect(
            method = "updateCameraAndRender",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/Screen;render(IIF)V"
            )
    )
    private void chandlersoptimizations$timeGui(Screen screen, int mouseX, int mouseY, float partialTick) {
        long startNanos = System.nanoTime();
        screen.render(mouseX, mouseY, partialTick);
        ClientProfilerState.recordGuiTime(System.nanoTime() - startNanos);
    }

    /**
     * Spends part of the FPS-limiter sleep on queued chunk work, then sleeps for whatever remains.
     */
    @Redirect(
            method = "updateCameraAndRender",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/Thread;sleep(J)V"
            )
    )
    private void chandlersoptimizations$useFpsCapIdleTimeForChunks(long requestedSleepMillis) throws InterruptedException {
        // Any failed precondition falls back to the exact original sleep.
        if (!chandlersoptimizations$canRunIdleChunkWork(requestedSleepMillis)) {
            Thread.sleep(requestedSleepMillis);
            return;
        }

        // Consumes the window before working so a second sleep in the same frame cannot run chunk
        // work again.
        chandlersoptimizations$postWorldIdleWindowAvailable = false;

        long idleWindowStartNanos = System.nanoTime();
        // Clamp instead of overflowing when converting to nanoseconds
        long requestedSleepNanos = requestedSleepMillis >= Long.MAX_VALUE / 1_000_000L
                ? Long.MAX_VALUE
                : requestedSleepMillis * 1_000_000L;
        // Budget is the sleep minus the reserve, clamped to [0, max]. Example: a 10 ms request
        // gives 10,000,000 - 2,000,000 = 8,000,000 ns under the 50 ms cap. A 2 ms request gives 0
        // and skips work.
        long offeredBudgetNanos = Math.min(
                CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_MAX_BUDGET_NANOS,
                Math.max(0L, requestedSleepNanos - CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_SLEEP_RESERVE_NANOS));

        // The deadline is absolute on the nanoTime clock, and the budget is also passed so the
        // callee knows the size of the slot.
        if (offeredBudgetNanos >= CHANDLERSOPTIMIZATIONS_IDLE_CHUNK_MIN_BUDGET_NANOS) {
            long deadlineNanos = idleWindowStartNanos + offeredBudgetNanos;
            // If adding the budget wraps past Long.MAX_VALUE the sum turns negative; the deadline
            // is pinned to the maximum instead.
            if (deadlineNanos < idleWindowStartNanos) {
                deadlineNanos = Long.MAX_VALUE;
            }

            ((IdleChunkWorkAccess) mc.renderGlobal).chandlersoptimizations$runIdleChunkWork(mc.activeCamera, deadlineNanos, offeredBudgetNanos);
        }

        // Sleeps only what the work left of the original request. Example: 10 ms requested and 5
        // ms of chunk work leaves 5,000,000 ns, giving sleep(5, 0). Work that overruns the request
        // leaves 0.
        long elapsedNanos = Math.max(0L, System.nanoTime() - idleWindowStartNanos);
        long remainingSleepNanos = Math.max(0L, requestedSleepNanos - elapsedNanos);
        long remainingSleepMillis = remainingSleepNanos / 1_000_000L;
        // Thread.sleep(long, int) needs the nanosecond part in 0..999,999, so the remainder is
        // split into whole milliseconds and leftover nanoseconds.
        int remainingSleepExtraNanos = (int) (remainingSleepNanos % 1_000_000L);
        // Skips the call entirely when the work used up the whole request.
        if (remainingSleepMillis > 0L || remainingSleepExtraNanos > 0) {
            Thread.sleep(remainingSleepMillis, remainingSleepExtraNanos);
        }
    }

    /**
     * Idle work needs a positive sleep, a world render that just finished, a world and camera, a
     * render global that supports idle chunk work, vsync off, a positive custom FPS limit and
     * queue optimizations enabled. The cast in the sleep redirect relies on the render-global
     * check here.
     */
    @Unique
    private boolean chandlersoptimizations$canRunIdleChunkWork(long requestedSleepMillis) {
        return requestedSleepMillis > 0L
                && chandlersoptimizations$postWorldIdleWindowAvailable
                && mc != null
                && mc.currentWorld != null
                && mc.activeCamera != null
                && mc.renderGlobal instanceof IdleChunkWorkAccess
                && mc.gameSettings != null
                && !mc.gameSettings.enableVsync.value
                && mc.gameSettings.customFpsLimit.value > 0
                && ClientToggleState.areQueueOptimizationsEnabled();
    }

    /**
     * Every world-step redirect follows the same pattern: start the step, which records the
     * preceding gap, run the original call, then in finally record its time and close the segment.
     * Steps are still timed and ordered when the call throws. Sky uses GPU phase 1.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/RenderGlobal;drawSky(F)V"
            )
    )
    private void chandlersoptimizations$timeSky(RenderGlobal renderGlobal, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        ClientGpuProfiler.beginPhase(1);
        try {
            renderGlobal.drawSky(partialTicks);
        } finally {
            ClientGpuProfiler.endPhase(1);
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordSkyTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Returns the original result unchanged; chunk updates get CPU timing only, with no GPU phase.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/RenderGlobal;updateRenderers(Lnet/minecraft/client/render/camera/ICamera;)Z"
            )
    )
    private boolean chandlersoptimizations$timeChunkUpdates(RenderGlobal renderGlobal, ICamera camera) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            return renderGlobal.updateRenderers(camera);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordChunksTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Frustum clipping gets CPU timing only, with no GPU phase.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/RenderGlobal;clipRenderersByFrustum(Lnet/minecraft/client/render/culling/CameraFrustum;F)V"
            )
    )
    private void chandlersoptimizations$timeFrustumCull(RenderGlobal renderGlobal, CameraFrustum frustum, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            renderGlobal.clipRenderersByFrustum(frustum, partialTicks);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordFrustumTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Terrain time also covers the discovery pass that renderTerrainPass may run after the solid
     * draw.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/terrain/TerrainRenderer;renderSolidTerrain(F)V"
            )
    )
    private void chandlersoptimizations$timeSolidTerrain(TerrainRenderer terrainRenderer, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            chandlersoptimizations$renderTerrainPass(terrainRenderer, partialTicks, true);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordTerrainTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Entities use GPU phase 3.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/RenderGlobal;renderEntities(Lnet/minecraft/client/render/camera/ICamera;F)V"
            )
    )
    private void chandlersoptimizations$timeEntities(RenderGlobal renderGlobal, ICamera camera, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        ClientGpuProfiler.beginPhase(3);
        try {
            renderGlobal.renderEntities(camera, partialTicks);
        } finally {
            ClientGpuProfiler.endPhase(3);
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordEntitiesTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Lit particles share GPU phase 4 and the particles bucket with the plain particle pass, so
     * both add to one total.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/ParticleEngine;renderLitParticles(Lnet/minecraft/client/render/camera/ICamera;F)V"
            )
    )
    private void chandlersoptimizations$timeLitParticles(ParticleEngine particleEngine, ICamera camera, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        ClientGpuProfiler.beginPhase(4);
        try {
            particleEngine.renderLitParticles(camera, partialTicks);
        } finally {
            ClientGpuProfiler.endPhase(4);
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordParticlesTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Second contributor to GPU phase 4 and the particles time, alongside lit particles.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/ParticleEngine;renderParticles(Lnet/minecraft/client/render/camera/ICamera;F)V"
            )
    )
    private void chandlersoptimizations$timeParticles(ParticleEngine particleEngine, ICamera camera, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        ClientGpuProfiler.beginPhase(4);
        try {
            particleEngine.renderParticles(camera, partialTicks);
        } finally {
            ClientGpuProfiler.endPhase(4);
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordParticlesTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * The translucent terrain pass is recorded as water time, under GPU phase 5 inside
     * renderTerrainPass.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/terrain/TerrainRenderer;renderTranslucentTerrain(F)V"
            )
    )
    private void chandlersoptimizations$timeWater(TerrainRenderer terrainRenderer, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        try {
            chandlersoptimizations$renderTerrainPass(terrainRenderer, partialTicks, false);
        } finally {
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordWaterTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Calls the shadowed renderRainSnow on this instance rather than through the redirected
     * receiver argument; weather uses GPU phase 6.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/WorldRenderer;renderRainSnow(F)V"
            )
    )
    private void chandlersoptimizations$timeWeather(WorldRenderer worldRenderer, float partialTick) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        ClientGpuProfiler.beginPhase(6);
        try {
            renderRainSnow(partialTick);
        } finally {
            ClientGpuProfiler.endPhase(6);
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordWeatherTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Clouds use GPU phase 7.
     */
    @Redirect(
            method = "renderWorld",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/RenderGlobal;renderClouds(F)V"
            )
    )
    private void chandlersoptimizations$timeClouds(RenderGlobal renderGlobal, float partialTicks) {
        long startNanos = chandlersoptimizations$startWorldProfileStep();
        ClientGpuProfiler.beginPhase(7);
        try {
            renderGlobal.renderClouds(partialTicks);
        } finally {
            ClientGpuProfiler.endPhase(7);
            long stopNanos = System.nanoTime();
            ClientProfilerState.recordCloudsTime(stopNanos - startNanos);
            chandlersoptimizations$finishWorldProfileStep(stopNanos);
        }
    }

    /**
     * Records the gap since the previous profiled step (setup time before the first step,
     * overhead between later ones) and returns the start time of the new step.
     */
    @Unique
    private long chandlersoptimizations$startWorldProfileStep() {
        long startNanos = System.nanoTime();
        // A zero clock means the segment was closed at TAIL or never opened, so no gap is
        // recorded.
        if (chandlersoptimizations$lastWorldProfileSegmentNanos > 0L) {
            long gapNanos = startNanos - chandlersoptimizations$lastWorldProfileSegmentNanos;
            if (chandlersoptimizations$worldProfileSegmentIndex == 0) {
                ClientProfilerState.recordWorldSetupTime(gapNanos);
            } else {
                ClientProfilerState.recordWorldPhaseOverheadTime(gapNanos);
            }
        }
        // Incremented for every step, so only the first step in a renderWorld call reports setup
        // time.
        chandlersoptimizations$worldProfileSegmentIndex++;
        return startNanos;
    }

    /**
     * Marks where the next gap starts; also read at TAIL for the tail time.
     */
    @Unique
    private void chandlersoptimizations$finishWorldProfileStep(long stopNanos) {
        chandlersoptimizations$lastWorldProfileSegmentNanos = stopNanos;
    }

    /**
     * The solid pass draws under GPU phase 2 and then, only with the multi-draw terrain renderer
     * and a render global that supports discovery, runs the discovery pass outside that GPU phase.
     * The translucent pass draws under phase 5 with no discovery.
     */
    @Unique
    private void chandlersoptimizations$renderTerrainPass(TerrainRenderer terrainRenderer, float partialTicks, boolean solidPass) {
        if (solidPass) {
            ClientGpuProfiler.beginPhase(2);
            try {
                terrainRenderer.renderSolidTerrain(partialTicks);
            } finally {
                ClientGpuProfiler.endPhase(2);
            }
            if (terrainRenderer instanceof TerrainRendererMultiDraw
                    && mc.renderGlobal instanceof RenderGlobalDiscoveryAccess renderGlobalDiscoveryAccess) {
                renderGlobalDiscoveryAccess.chandlersoptimizations$runDiscoveryPassForTerrain(mc.activeCamera, partialTicks);
            }
        } else {
            ClientGpuProfiler.beginPhase(5);
            try {
                terrainRenderer.renderTranslucentTerrain(partialTicks);
            } finally {
                ClientGpuProfiler.endPhase(5);
            }
        }
    }
}
