// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import org.lwjgl.opengl.GL11;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;

/** Draws each frame: the world (when there is one), then the HUD and the open screen. */
public class WorldRenderer {
    public Minecraft mc;
    public float farPlaneDistance;
    private long lastFrameNanos = System.nanoTime();

    public WorldRenderer(Minecraft minecraft) {
        this.mc = minecraft;
    }

    /** Per-frame update before rendering. */
    public void updateRenderer() {
        if (this.mc.gameSettings != null) {
            this.farPlaneDistance = this.mc.gameSettings.renderDistance.value * 16.0F;
        }
    }

    public void updateCameraAndRender(float partialTick) {
        long frameStartNanos = this.lastFrameNanos;
        int width = this.mc.gameWindow == null ? 854 : this.mc.gameWindow.getWidth();
        int height = this.mc.gameWindow == null ? 480 : this.mc.gameWindow.getHeight();
        if (this.mc.currentWorld != null && this.mc.activeCamera != null) {
            this.renderWorld(partialTick, System.nanoTime() + 1_000_000_000L / 60L);
        }
        this.setupOverlayRendering(width, height);
        if (this.mc.currentWorld != null && this.mc.ingameGUI != null) {
            // This stub always passes 0, 0 as the mouse position, unlike the game, which passes
            // the cursor's position, so anything the HUD draws from the mouse does not follow it
            // here.
            this.mc.ingameGUI.renderGameOverlay(partialTick, this.mc.currentScreen != null, 0, 0);
        }
        if (this.mc.currentScreen != null) {
            // As with the HUD, this stub gives the open screen a fixed 0, 0 where the game passes
            // the cursor's position, so hover highlighting and tooltips keyed to the mouse do not
            // track it in this stub.
            this.mc.currentScreen.render(0, 0, partialTick);
        }
        if (this.mc.gameSettings != null && !this.mc.gameSettings.enableVsync.value && this.mc.gameSettings.customFpsLimit.value > 0) {
            long frameNanos = 1_000_000_000L / this.mc.gameSettings.customFpsLimit.value;
            long sleepMillis = (frameStartNanos + frameNanos - System.nanoTime()) / 1_000_000L;
            if (sleepMillis > 0L) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        this.lastFrameNanos = System.nanoTime();
    }

    /** Draws the world in the order sky, chunk updates, culling, solid terrain, entities, particles, translucent terrain, weather, clouds. */
    public void renderWorld(float partialTicks, long updateRenderersUntil) {
        ICamera camera = this.mc.activeCamera;
        RenderGlobal renderGlobal = this.mc.renderGlobal;
        ParticleEngine particleEngine = this.mc.particleEngine;
        this.setupCameraTransform(camera, partialTicks);
        CameraFrustum frustum = new CameraFrustum(camera).updateFromGL();
        this.setupFog();
        renderGlobal.drawSky(partialTicks);
        renderGlobal.updateRenderers(camera);
        renderGlobal.clipRenderersByFrustum(frustum, partialTicks);
        this.mc.terrainRenderer.renderSolidTerrain(partialTicks);
        renderGlobal.renderEntities(camera, partialTicks);
        particleEngine.renderLitParticles(camera, partialTicks);
        particleEngine.renderParticles(camera, partialTicks);
        this.mc.terrainRenderer.renderTranslucentTerrain(partialTicks);
        this.renderRainSnow(partialTicks);
        renderGlobal.renderClouds(partialTicks);
        GL11.glDisable(GL11.GL_FOG);
    }

    /** Rain and snow (none in the stand-in). */
    protected void renderRainSnow(float partialTick) {
    }

    /** Perspective projection and a camera-relative view (rotation only; geometry is translated by -camera). */
    private void setupCameraTransform(ICamera camera, float partialTick) {
        int width = this.mc.gameWindow == null ? 854 : this.mc.gameWindow.getWidth();
        int height = this.mc.gameWindow == null ? 480 : this.mc.gameWindow.getHeight();
        float far = Math.max(64.0F, this.farPlaneDistance * 2.0F);
        float near = 0.05F;
        float fov = this.mc.gameSettings == null ? 70.0F : this.mc.gameSettings.fov.value;
        double top = near * Math.tan(Math.toRadians(fov) / 2.0);
        double aspect = (double) width / Math.max(1, height);
        GL11.glViewport(0, 0, width, height);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glFrustum(-top * aspect, top * aspect, -top, top, near, far);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glRotatef(camera.getXRot(partialTick), 1.0F, 0.0F, 0.0F);
        GL11.glRotatef(camera.getYRot(partialTick) + 180.0F, 0.0F, 1.0F, 0.0F);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glShadeModel(GL11.GL_SMOOTH);
    }

    private void setupFog() {
        if (this.mc.gameSettings != null && this.mc.gameSettings.fog.value) {
            GL11.glEnable(GL11.GL_FOG);
            GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
            GL11.glFogf(GL11.GL_FOG_START, this.farPlaneDistance * 0.6F);
            GL11.glFogf(GL11.GL_FOG_END, this.farPlaneDistance);
            GL11.glFogfv(GL11.GL_FOG_COLOR, new float[] {0.6F, 0.75F, 1.0F, 1.0F});
        } else {
            GL11.glDisable(GL11.GL_FOG);
        }
    }

    /** A pixel-space projection for the HUD and screens. */
    public void setupOverlayRendering(int width, int height) {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_FOG);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0, width, height, 0.0, 1000.0, 3000.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glTranslatef(0.0F, 0.0F, -2000.0F);
    }
}
