// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world;

/** Told about block and light changes in a world. */
public interface LevelListener {
    void blockChanged(int x, int y, int z);
}
