// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client;

/** Turns elapsed real time into whole game ticks plus the fraction of the next one. */
public class Timer {
    public final float ticksPerSecond;
    public int elapsedTicks;
    public float partialTicks;
    private long lastNanos = -1L;
    private double tickFraction;

    public Timer(float ticksPerSecond) {
        this.ticksPerSecond = ticksPerSecond;
    }

    public void advanceTime() {
        long now = System.nanoTime();
        if (this.lastNanos < 0L) {
            this.lastNanos = now;
        }
        double elapsedSeconds = (now - this.lastNanos) / 1.0E9;
        this.lastNanos = now;
        elapsedSeconds = Math.max(0.0, Math.min(1.0, elapsedSeconds));
        this.tickFraction += elapsedSeconds * this.ticksPerSecond;
        this.elapsedTicks = (int) this.tickFraction;
        this.tickFraction -= this.elapsedTicks;
        if (this.elapsedTicks > 10) {
            this.elapsedTicks = 10;
        }
        this.partialTicks = (float) this.tickFraction;
    }
}
