// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.option;

public class OptionBoolean extends Option<Boolean> {
    public OptionBoolean(GameSettings gameSettings, String name, boolean defaultValue) {
        super(gameSettings, name, defaultValue);
    }

    @Override
    public Boolean parse(String text) {
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a boolean: " + text);
    }

    public void toggle() {
        this.set(!this.value);
    }
}
