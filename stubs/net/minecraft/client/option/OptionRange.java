// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.option;

/** An integer setting kept within [min, max]. */
public class OptionRange extends Option<Integer> {
    public final int min;
    public final int max;

    public OptionRange(GameSettings gameSettings, String name, int defaultValue, int min, int max) {
        super(gameSettings, name, defaultValue);
        this.min = min;
        this.max = max;
    }

    @Override
    public Integer parse(String text) {
        int parsed = Integer.parseInt(text);
        return Math.max(this.min, Math.min(this.max, parsed));
    }

    @Override
    public void set(Integer newValue) {
        super.set(newValue == null ? this.defaultValue : Math.max(this.min, Math.min(this.max, newValue)));
    }
}
