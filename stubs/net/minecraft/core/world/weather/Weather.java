// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.weather;

import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;

public class Weather {
    public final String name;

    public Weather(String name) {
        this.name = name;
    }

    /** Applied to a chunk when it is loaded (clear weather does nothing). */
    public void doChunkLoadEffect(World world, Chunk chunk) {
    }

    @Override
    public String toString() {
        return this.name;
    }
}
