// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

/** Whether the light map is used and how light levels pack into a lightmap coordinate. */
public class LightmapHelper {
    private static boolean lightmapEnabled;

    private LightmapHelper() {
    }

    public static boolean isLightmapEnabled() {
        return lightmapEnabled;
    }

    /** Sky light in the high 16 bits, block light in the low 16, each as level * 16. */
    public static int getLightmapCoord(int skyLight, int blockLight) {
        return ((skyLight & 15) << 20) | ((blockLight & 15) << 4);
    }
}
