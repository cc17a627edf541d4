// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options.components;

import java.util.ArrayList;
import java.util.List;

/** A titled group of components. */
public class OptionsCategory extends OptionsComponent {
    public final String key;
    public final List<OptionsComponent> components = new ArrayList<>();

    public OptionsCategory(String key) {
        this.key = key;
    }

    public OptionsCategory withComponent(OptionsComponent component) {
        this.components.add(component);
        return this;
    }

    @Override
    public String getTranslationKey() {
        return this.key;
    }
}
