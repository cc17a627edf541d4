// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.enums;

public enum LightLayer {
    Sky(15),
    Block(0);

    public final int defaultLightValue;

    LightLayer(int defaultLightValue) {
        this.defaultLightValue = defaultLightValue;
    }
}
