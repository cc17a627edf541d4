// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.type;

/** The world's kind; it decides how light levels map to brightness. */
public class WorldType {
    private final float[] brightnessRamp = new float[16];

    public WorldType() {
        float minBrightness = 0.05F;
        for (int level = 0; level <= 15; ++level) {
            float darkness = 1.0F - level / 15.0F;
            this.brightnessRamp[level] = (1.0F - darkness) / (darkness * 3.0F + 1.0F) * (1.0F - minBrightness) + minBrightness;
        }
    }

    public float[] getBrightnessRamp() {
        return this.brightnessRamp;
    }
}
