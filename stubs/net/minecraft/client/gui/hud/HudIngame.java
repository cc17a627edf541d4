// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.hud;

import net.minecraft.client.Minecraft;

/** The in-game overlay. The stand-in draws no HUD text of its own except the debug lines (F3). */
public class HudIngame {
    protected final Minecraft mc;
    public int updateCounter;
    /** F3: the player's position and the chunk cache of the world. */
    public boolean showDebugInfo;

    public HudIngame(Minecraft minecraft) {
        this.mc = minecraft;
    }

    public void renderGameOverlay(float partialTick, boolean guiOpen, int mouseX, int mouseY) {
        if (this.mc.fontRenderer != null) {
            this.mc.fontRenderer.beginOverlay();
            if (this.showDebugInfo && this.mc.thePlayer != null && this.mc.currentWorld != null) {
                this.mc.fontRenderer.drawStringWithShadow(String.format(java.util.Locale.ROOT, "x %.1f y %.1f z %.1f",
                        this.mc.thePlayer.x, this.mc.thePlayer.y, this.mc.thePlayer.z), 2, 2, 0xE0E0E0);
                this.mc.fontRenderer.drawStringWithShadow(this.mc.currentWorld.chunkProvider.getInfoString(), 2, 12, 0xE0E0E0);
            }
        }
    }

    public void tick() {
        ++this.updateCounter;
    }
}
