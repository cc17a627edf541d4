/*
 * Holds block rendering state for each thread: the current RenderBlocks, plus model flags and a
 * piston face texture override. push installs a new RenderBlocks and a fresh flag set for the
 * calling thread and returns a Scope whose close restores the previous pair, so scopes nest and
 * must be closed in reverse order, as try-with-resources does. When nothing is pushed, readers
 * fall back to the shared BlockModel.renderBlocks. Model rendering itself is serialized across all
 * threads by a single lock.
 */
package com.example.chandlersoptimizations.client.terrain;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.texture.stitcher.IconCoordinate;

public final class BlockRenderContext {
    /**
     * One lock for every thread, so model.render calls never overlap, even when threads use
     * different RenderBlocks.
     */
    private static final Object MODEL_RENDER_LOCK = new Object();
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /**
     * initialValue gives each thread a flag set before any push; push reads the old one through
     * get, so the value Scope.close restores is never null either.
     */
    private static final ThreadLocal<ModelState> MODEL_STATE = new ThreadLocal<ModelState>() {
        @Override
        protected ModelState initialValue() {
            return new ModelState();
        }
    };

    private BlockRenderContext() {
    }

    public static Scope push(RenderBlocks renderBlocks) {
        if (renderBlocks == null) {
            throw new IllegalArgumentException("renderBlocks");
        }
        State previous = CURRENT.get();
        ModelState previousModelState = MODEL_STATE.get();
        CURRENT.set(new State(renderBlocks));
        // A new flag set for each push means flags start false or null inside the scope and don't
        // leak out to the enclosing scope.
        MODEL_STATE.set(new ModelState());
        return new Scope(previous, previousModelState);
    }

    public static RenderBlocks currentRenderBlocks() {
        State state = CURRENT.get();
        return state == null ? BlockModel.renderBlocks : state.renderBlocks;
    }

    /**
     * Renders the model once, then again with overbright set if the model has an overbright layer;
     * the result is true if either pass drew. The finally sets overbright to false even when
     * render throws, instead of restoring its earlier value.
     */
    public static boolean renderBlock(Tessellator tessellator, RenderBlocks renderBlocks, BlockModel<?> model, int x, int y, int z) {
        synchronized (MODEL_RENDER_LOCK) {
            boolean rendered = model.render(tessellator, x, y, z);
            if (model.hasOverbright()) {
                renderBlocks.overbright = true;
                try {
                    rendered |= model.render(tessellator, x, y, z);
                } finally {
                    renderBlocks.overbright = false;
                }
            }
            return rendered;
        }
    }

    public static boolean isGrassOverlayEnabled() {
        return MODEL_STATE.get().grassOverlay;
    }

    public static void setGrassOverlayEnabled(boolean enabled) {
        MODEL_STATE.get().grassOverlay = enabled;
    }

    /**
     * The model argument is not read; this flag and the others below belong to the thread's
     * current scope, not to any model.
     */
    public static boolean isPistonHeadless(Object ignoredModel) {
        return MODEL_STATE.get().pistonHeadless;
    }

    public static void setPistonHeadless(Object ignoredModel, boolean headless) {
        MODEL_STATE.get().pistonHeadless = headless;
    }

    public static boolean isPumiceLavaPass(Object ignoredModel) {
        return MODEL_STATE.get().pumiceLavaPass;
    }

    public static void setPumiceLavaPass(Object ignoredModel, boolean lavaPass) {
        MODEL_STATE.get().pumiceLavaPass = lavaPass;
    }

    public static IconCoordinate getPistonFaceTextureOverride(Object ignoredModel) {
        return MODEL_STATE.get().pistonFaceTextureOverride;
    }

    public static void setPistonFaceTextureOverride(Object ignoredModel, IconCoordinate texture) {
        MODEL_STATE.get().pistonFaceTextureOverride = texture;
    }

    private static final class State {
        private final RenderBlocks renderBlocks;

        private State(RenderBlocks renderBlocks) {
            this.renderBlocks = renderBlocks;
        }
    }

    private static final class ModelState {
        private boolean grassOverlay;
        private boolean pistonHeadless;
        private boolean pumiceLavaPass;
        private IconCoordinate pistonFaceTextureOverride;
    }

    public static final class Scope implements AutoCloseable {
        private final State previous;
        private final ModelState previousModelState;
        private boolean closed;

        private Scope(State previous, ModelState previousModelState) {
            this.previous = previous;
            this.previousModelState = previousModelState;
        }

        @Override
        public void close() {
            // A second close does nothing, so a scope never restores state twice.
            if (this.closed) {
                return;
            }
            this.closed = true;
            if (this.previous == null) {
                // Removing the entry, instead of storing null, makes currentRenderBlocks fall back
                // to the shared instance.
                CURRENT.remove();
            } else {
                CURRENT.set(this.previous);
            }
            MODEL_STATE.set(this.previousModelState);
        }
    }
}
