/*
 * Wraps the four GLFW and input calls made by the window's update method so each still runs as
 * before, but its duration, the difference of two System.nanoTime() readings, goes to its own
 * ClientProfilerState recorder. The four methods share no state and run in whatever order update
 * calls them.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.render.window.GameWindowGLFW;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Times the GLFW work done in the window update: event polling,
 * input device polling, and the back buffer swap.
 */
@Mixin(GameWindowGLFW.class)
public abstract class GameWindowGLFWMixin {

    @Redirect(
            method = "update",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwPollEvents()V")
    )
    private void chandlersoptimizations$timeEventPolling() {
        // The raw difference is recorded without clamping, unlike the render list timing, which
        // floors negative spans at zero.
        long start = System.nanoTime();
        GLFW.glfwPollEvents();
        ClientProfilerState.recordPrepDisplayEventsTime(System.nanoTime() - start);
    }

    @Redirect(
            method = "update",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Keyboard;poll()V")
    )
    private void chandlersoptimizations$timeKeyboardPolling() {
        long start = System.nanoTime();
        Keyboard.poll();
        ClientProfilerState.recordPrepDisplayKeyboardTime(System.nanoTime() - start);
    }

    @Redirect(
            method = "update",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Mouse;poll()V")
    )
    private void chandlersoptimizations$timeMousePolling() {
        long start = System.nanoTime();
        Mouse.poll();
        ClientProfilerState.recordPrepDisplayMouseTime(System.nanoTime() - start);
    }

    @Redirect(
            method = "update",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V")
    )
    private void chandlersoptimizations$timeBufferSwap(long window) {
        // The window handle is passed through as received; the measured span covers everything
        // glfwSwapBuffers does before it returns, including any wait inside the swap.
        long start = System.nanoTime();
        GLFW.glfwSwapBuffers(window);
        ClientProfilerState.recordPrepDisplaySwapTime(System.nanoTime() - start);
    }
}
