// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.hud;

import net.minecraft.client.Minecraft;

/** The in-game overlay. The stand-in draws no HUD text of its own. */
public class HudIngame {
    protected final Minecraft mc;
    public int updateCounter;

    public HudIngame(Minecraft minecraft) {
        this.mc = minecraft;
    }

    public void renderGameOverlay(float partialTick, boolean guiOpen, int mouseX, int mouseY) {
        if (this.mc.fontRenderer != null) {
            this.mc.fontRenderer.beginOverlay();
        }
    }

    public void tick() {
        ++this.updateCounter;
    }
}
