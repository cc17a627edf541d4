// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world;

public interface ProgressListener {
    void progressStagePercentage(int percent);
}
