// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options;

import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.options.data.OptionsPage;

/** Shows one options page; changes that need new renderers set queueReload. */
public class ScreenOptions extends Screen {
    public static boolean queueReload;

    public final OptionsPage page;

    public ScreenOptions(OptionsPage page) {
        super("Options");
        this.page = page;
    }

    @Override
    public void onClosed() {
        if (queueReload) {
            queueReload = false;
            if (this.mc != null && this.mc.renderGlobal != null) {
                this.mc.renderGlobal.loadRenderers();
            }
        }
        if (this.mc != null && this.mc.gameSettings != null) {
            this.mc.gameSettings.saveOptions();
        }
    }
}
