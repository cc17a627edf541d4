// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import net.minecraft.client.render.camera.ICamera;

/** Particles; the stand-in world has none to draw. */
public class ParticleEngine {
    public void tick() {
    }

    public void renderLitParticles(ICamera camera, float partialTick) {
    }

    public void renderParticles(ICamera camera, float partialTick) {
    }
}
