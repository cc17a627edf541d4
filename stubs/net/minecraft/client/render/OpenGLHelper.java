// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** What the GL context can do, read once after the context exists. */
public class OpenGLHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenGLHelper.class);

    public static boolean gl20;
    public static boolean gl31;
    public static boolean gl33;

    private OpenGLHelper() {
    }

    public static void init() {
        GLCapabilities capabilities = GL.getCapabilities();
        gl20 = capabilities.OpenGL20;
        gl31 = capabilities.OpenGL31;
        gl33 = capabilities.OpenGL33;
        LOGGER.info("OpenGL {} ({}), gl20={}, gl31={}", GL11.glGetString(GL11.GL_VERSION), GL11.glGetString(GL11.GL_RENDERER), gl20, gl31);
    }

    /** Logs and clears a pending GL error; returns true when there was one. */
    public static boolean checkError(String where) {
        int error = GL11.glGetError();
        if (error == GL11.GL_NO_ERROR) {
            return false;
        }
        LOGGER.error("OpenGL error 0x{} at {}", Integer.toHexString(error), where);
        return true;
    }
}
