// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.texture.stitcher;

/** Where an icon sits in a texture atlas. */
public class IconCoordinate {
    public final String name;

    public IconCoordinate(String name) {
        this.name = name;
    }
}
