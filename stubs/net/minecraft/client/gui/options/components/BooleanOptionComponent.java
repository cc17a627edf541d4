// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options.components;

import net.minecraft.client.option.OptionBoolean;

/** An on/off button for a boolean option. */
public class BooleanOptionComponent extends OptionsComponent {
    public final OptionBoolean option;

    public BooleanOptionComponent(OptionBoolean option) {
        this.option = option;
    }

    public void onClick() {
        this.option.toggle();
    }

    @Override
    public String getTranslationKey() {
        return this.option.getTranslationKey();
    }
}
