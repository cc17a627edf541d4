// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.texture.stitcher;

/** Where an icon sits in a texture atlas. */
public class IconCoordinate {
    public final String name;
    public double minU;
    public double minV;
    public double maxU = 1.0;
    public double maxV = 1.0;

    public IconCoordinate(String name) {
        this.name = name;
    }
}
