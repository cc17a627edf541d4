// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.terrain;

/** One part of a vertex, with its size in bytes. */
public enum VertexAttribute {
    POSITION(12),
    COLOR(4),
    TEXTURE(8),
    NORMAL(4),
    LIGHTMAP(4);

    public final int bytes;

    VertexAttribute(int bytes) {
        this.bytes = bytes;
    }
}
