// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.biome;

public class Biome {
    public static final Biome PLAINS = new Biome("plains", 0.7, 0.5);

    public final String name;
    public final double temperature;
    public final double humidity;

    public Biome(String name, double temperature, double humidity) {
        this.name = name;
        this.temperature = temperature;
        this.humidity = humidity;
    }
}
