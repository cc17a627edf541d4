// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.options.components.OptionsComponent;

public class OptionsPage {
    public final String key;
    public final List<OptionsComponent> components = new ArrayList<>();

    public OptionsPage(String key) {
        this.key = key;
    }

    public OptionsPage withComponent(OptionsComponent component) {
        this.components.add(component);
        return this;
    }
}
