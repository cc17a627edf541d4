// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.util.helper;

public class MathHelper {
    private MathHelper() {
    }

    public static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float sqrt(double value) {
        return (float) Math.sqrt(value);
    }
}
