// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.weather;

import net.minecraft.core.world.World;

public class WeatherManager {
    private final World world;
    private Weather currentWeather = Weathers.OVERWORLD_CLEAR;
    private long weatherEndTime = Long.MAX_VALUE;

    public WeatherManager(World world) {
        this.world = world;
    }

    /** Sets the weather for the given number of ticks. */
    public void overrideWeather(Weather weather, long duration, float intensity) {
        this.currentWeather = weather;
        this.weatherEndTime = this.world.getWorldTime() + duration;
    }

    public void tick() {
        if (this.world.getWorldTime() >= this.weatherEndTime) {
            this.currentWeather = Weathers.OVERWORLD_CLEAR;
            this.weatherEndTime = Long.MAX_VALUE;
        }
    }

    public Weather getCurrentWeather() {
        return this.currentWeather;
    }
}
