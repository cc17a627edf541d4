/*
 * Holds client-wide switches as static fields, watches a profiler key, and swaps the game's
 * terrain renderer. Every are…Enabled query returns the inverse of the single benchmark flag, so
 * turning benchmark mode on disables all of them at once, while the finer per-feature flags keep
 * their own values behind separate getters. pollToggle remembers the key state from its previous
 * call and compares against it. ensureSelectedTerrainRenderer chooses multi-draw or legacy terrain
 * rendering, and the ensure methods report whether they actually replaced the renderer.
 */
package com.example.chandlersoptimizations.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.InputDevice;
import net.minecraft.client.option.KeyBinding;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

import org.lwjgl.input.Keyboard;

public final class ClientToggleState {
    /**
     * Defaults to the P key; pollToggle reads it, and getProfilerKeyBinding returns this same
     * instance.
     */
    private static final KeyBinding PROFILER_KEY = new KeyBinding("key.chandlersoptimizations.profiler")
            .setDefault(InputDevice.keyboard, Keyboard.KEY_P);

    /**
     * Key state seen on the previous pollToggle call, so the profiler toggle fires only on the
     * transition from up to down.
     */
    private static boolean profilerToggleKeyWasDown = false;
    /**
     * Defaults: build frustum culling off, the seven per-feature flags on, benchmark mode off.
     */
    private static boolean buildFrustumCullingEnabled = false;
    private static boolean holeFillingEnabled = true;
    private static boolean terrainCandidateCacheEnabled = true;
    private static boolean catchupCursorEnabled = true;
    private static boolean catchupQueueGuardEnabled = true;
    private static boolean eagerNearQueueEnabled = true;
    private static boolean adaptiveRebuildBudgetEnabled = true;
    private static boolean aggressiveLoadSpeedEnabled = true;
    private static boolean vanillaRendererBenchmarkMode = false;

    private ClientToggleState() {}

    /**
     * Each group query depends on benchmark mode alone and reads none of the per-feature flags
     * below, so a caller that needs both must check both.
     */
    public static boolean areRendererOptimizationsEnabled() { return !vanillaRendererBenchmarkMode; }

    public static boolean areQueueOptimizationsEnabled() { return !vanillaRendererBenchmarkMode; }

    public static boolean areTerrainOptimizationsEnabled() { return !vanillaRendererBenchmarkMode; }

    public static boolean areMultiDrawBackendEnabled() { return !vanillaRendererBenchmarkMode; }

    public static boolean areFrustumOptimizationsEnabled() { return !vanillaRendererBenchmarkMode; }

    public static KeyBinding getProfilerKeyBinding() {
        return PROFILER_KEY;
    }

    public static boolean isBuildFrustumCullingEnabled() {
        return buildFrustumCullingEnabled;
    }

    public static boolean isVanillaRendererBenchmarkMode() {
        return vanillaRendererBenchmarkMode;
    }

    public static void setVanillaRendererBenchmarkMode(final boolean enabled) {
        vanillaRendererBenchmarkMode = enabled;
    }

    public static void setBuildFrustumCullingEnabled(final boolean enabled) {
        buildFrustumCullingEnabled = enabled;
    }

    public static boolean isHoleFillingEnabled() {
        return holeFillingEnabled;
    }

    public static void setHoleFillingEnabled(final boolean enabled) {
        holeFillingEnabled = enabled;
    }

    /**
     * Reuses the hole-filling flag, so disabling hole filling also disables inner-ring catchup.
     */
    public static boolean isInnerRingCatchupEnabled() {
        return isHoleFillingEnabled();
    }

    /**
     * Sets the seven per-feature flags back to true; buildFrustumCullingEnabled and benchmark mode
     * keep whatever value they had.
     */
    public static void resetDiagnosticToggles() {
        holeFillingEnabled = true;
        terrainCandidateCacheEnabled = true;
        catchupCursorEnabled = true;
        catchupQueueGuardEnabled = true;
        eagerNearQueueEnabled = true;
        adaptiveRebuildBudgetEnabled = true;
        aggressiveLoadSpeedEnabled = true;
    }

    public static boolean isTerrainCandidateCacheEnabled() {
        return terrainCandidateCacheEnabled;
    }

    public static void setTerrainCandidateCacheEnabled(final boolean enabled) {
        terrainCandidateCacheEnabled = enabled;
    }

    public static boolean isCatchupCursorEnabled() {
        return catchupCursorEnabled;
    }

    public static void setCatchupCursorEnabled(final boolean enabled) {
        catchupCursorEnabled = enabled;
    }

    public static boolean isCatchupQueueGuardEnabled() {
        return catchupQueueGuardEnabled;
    }

    public static void setCatchupQueueGuardEnabled(final boolean enabled) {
        catchupQueueGuardEnabled = enabled;
    }

    public static boolean isEagerNearQueueEnabled() {
        return eagerNearQueueEnabled;
    }

    public static void setEagerNearQueueEnabled(final boolean enabled) {
        eagerNearQueueEnabled = enabled;
    }

    public static boolean isAdaptiveRebuildBudgetEnabled() {
        return adaptiveRebuildBudgetEnabled;
    }

    public static void setAdaptiveRebuildBudgetEnabled(final boolean enabled) {
        adaptiveRebuildBudgetEnabled = enabled;
    }

    public static boolean isAggressiveLoadSpeedEnabled() {
        return aggressiveLoadSpeedEnabled;
    }

    public static void setAggressiveLoadSpeedEnabled(final boolean enabled) {
        aggressiveLoadSpeedEnabled = enabled;
    }

    /**
     * Gives the same answer as the group queries above; areOptimizationsEnabled just forwards
     * here.
     */
    public static boolean areAnyOptimizationsEnabled() {
        return !vanillaRendererBenchmarkMode;
    }

    public static boolean areOptimizationsEnabled() {
        return areAnyOptimizationsEnabled();
    }

    /**
     * Toggles the profiler once per press: with the key held across three polls, only the first
     * sees down after up. Returning early when there is no game or keyboard leaves the remembered
     * key state untouched.
     */
    public static void pollToggle(final Minecraft minecraft) {
        if (minecraft == null || !Keyboard.isCreated()) {
            return;
        }

        final boolean profilerToggleKeyDown = PROFILER_KEY.isPressed();
        // An open screen blocks the toggle, but the remembered state is still updated below, so a
        // key held while a screen closes does not fire on the next poll.
        if (profilerToggleKeyDown && !profilerToggleKeyWasDown && minecraft.currentScreen == null) {
            ClientProfilerState.toggleProfiler(minecraft);
        }
        profilerToggleKeyWasDown = profilerToggleKeyDown;
    }

    /**
     * Reloads only when both a world and the global renderer exist; otherwise the new terrain
     * renderer is installed and nothing is rebuilt here.
     */
    private static void reloadRenderersIfNeeded(final Minecraft minecraft) {
        if (minecraft == null || minecraft.currentWorld == null || minecraft.renderGlobal == null) {
            return;
        }

        minecraft.renderGlobal.loadRenderers();
    }

    /**
     * Returns true only when the renderer was replaced, and false with no change when settings are
     * missing. Multi-draw needs the game setting on, GL 2.0 available and benchmark mode off; with
     * multi-draw chosen in settings but benchmark mode on, the legacy renderer is still chosen.
     */
    public static boolean ensureSelectedTerrainRenderer(final Minecraft minecraft) {
        if (minecraft == null || minecraft.gameSettings == null) {
            return false;
        }

        final boolean multiDrawEnabled = minecraft.gameSettings.enableMultiDrawRendering.value
                && OpenGLHelper.gl20
                && areMultiDrawBackendEnabled();
        if (multiDrawEnabled) {
            return ensureMultiDrawTerrainRenderer(minecraft);
        }

        return ensureLegacyTerrainRenderer(minecraft);
    }

    /**
     * Returns false with no change when the renderer is already multi-draw, so repeated calls
     * don't rebuild; otherwise installs a fresh one and reloads.
     */
    public static boolean ensureMultiDrawTerrainRenderer(final Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }

        if (minecraft.terrainRenderer instanceof TerrainRendererMultiDraw) {
            return false;
        }

        minecraft.terrainRenderer = new TerrainRendererMultiDraw(minecraft);
        reloadRenderersIfNeeded(minecraft);
        return true;
    }

    /**
     * Mirrors the multi-draw case: replaces and reloads only when the current renderer is not
     * already legacy.
     */
    public static boolean ensureLegacyTerrainRenderer(final Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }

        if (minecraft.terrainRenderer instanceof TerrainRendererLegacy) {
            return false;
        }

        minecraft.terrainRenderer = new TerrainRendererLegacy(minecraft);
        reloadRenderersIfNeeded(minecraft);
        return true;
    }
}
