// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.season;

/** Seasons; the stand-in world has none that change. */
public class SeasonManager {
}
