// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.window;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The game window with its GL context; feeds Keyboard and Mouse from GLFW callbacks. */
public class GameWindowGLFW {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameWindowGLFW.class);

    public long windowHandle;
    private final String title;
    private int width;
    private int height;

    public GameWindowGLFW(String title, int width, int height) {
        this.title = title;
        this.width = width;
        this.height = height;
    }

    /** Opens the window, makes its GL context current and creates the GL capabilities. */
    public void init() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised (is DISPLAY set?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        this.windowHandle = GLFW.glfwCreateWindow(this.width, this.height, this.title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (this.windowHandle == MemoryUtil.NULL) {
            throw new IllegalStateException("Could not create the game window");
        }
        GLFW.glfwSetKeyCallback(this.windowHandle, (window, key, scancode, action, mods) -> {
            if (action == GLFW.GLFW_REPEAT) {
                return;
            }
            Keyboard.queueKeyEvent(Keyboard.fromGlfwKey(key), action == GLFW.GLFW_PRESS);
        });
        GLFW.glfwSetCursorPosCallback(this.windowHandle, (window, x, y) -> Mouse.setCursorPosition(x, this.height - y));
        GLFW.glfwSetMouseButtonCallback(this.windowHandle, (window, button, action, mods) -> Mouse.setButtonState(button, action == GLFW.GLFW_PRESS));
        GLFW.glfwSetFramebufferSizeCallback(this.windowHandle, (window, newWidth, newHeight) -> {
            this.width = Math.max(1, newWidth);
            this.height = Math.max(1, newHeight);
        });
        GLFW.glfwMakeContextCurrent(this.windowHandle);
        GL.createCapabilities();
        this.setVsync(false);
        int[] framebufferWidth = new int[1];
        int[] framebufferHeight = new int[1];
        GLFW.glfwGetFramebufferSize(this.windowHandle, framebufferWidth, framebufferHeight);
        this.width = Math.max(1, framebufferWidth[0]);
        this.height = Math.max(1, framebufferHeight[0]);
        Keyboard.create();
        Mouse.create();
        LOGGER.info("Window {}x{} created", this.width, this.height);
    }

    public void setVsync(boolean enabled) {
        GLFW.glfwSwapInterval(enabled ? 1 : 0);
    }

    public boolean shouldClose() {
        return this.windowHandle != MemoryUtil.NULL && GLFW.glfwWindowShouldClose(this.windowHandle);
    }

    /** Once per frame: window events, keyboard and mouse state, then the buffer swap. */
    public void update() {
        GLFW.glfwPollEvents();
        Keyboard.poll();
        Mouse.poll();
        GLFW.glfwSwapBuffers(this.windowHandle);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void destroy() {
        Keyboard.destroy();
        Mouse.destroy();
        if (this.windowHandle != MemoryUtil.NULL) {
            GLFW.glfwDestroyWindow(this.windowHandle);
            this.windowHandle = MemoryUtil.NULL;
        }
        GLFW.glfwTerminate();
        GLFWErrorCallback previous = GLFW.glfwSetErrorCallback(null);
        if (previous != null) {
            previous.free();
        }
    }
}
