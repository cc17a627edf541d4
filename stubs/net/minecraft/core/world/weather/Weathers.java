// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.weather;

public class Weathers {
    public static final Weather OVERWORLD_CLEAR = new Weather("overworld.clear");

    private Weathers() {
    }
}
