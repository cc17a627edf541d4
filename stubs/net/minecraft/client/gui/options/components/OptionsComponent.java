// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options.components;

/** Something shown on an options page. */
public abstract class OptionsComponent {
    public abstract String getTranslationKey();
}
