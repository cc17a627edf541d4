// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** A full-window screen drawn over (or instead of) the world. */
public class Screen {
    public Minecraft mc;
    public int width;
    public int height;
    public String title = "";

    public Screen() {
    }

    public Screen(String title) {
        this.title = title;
    }

    public void init(Minecraft minecraft, int width, int height) {
        this.mc = minecraft;
        this.width = width;
        this.height = height;
    }

    public void render(int mouseX, int mouseY, float partialTick) {
        if (this.mc != null && this.mc.fontRenderer != null && !this.title.isEmpty()) {
            this.mc.fontRenderer.drawStringWithShadow(this.title, this.width / 2 - this.title.length() * 3, 20, 0xFFFFFF);
        }
    }

    public void keyTyped(char character, int key) {
        if (key == org.lwjgl.input.Keyboard.KEY_ESCAPE && this.mc != null && this.mc.currentWorld != null) {
            this.mc.displayScreen(null);
        }
    }

    public void onClosed() {
    }

    public void tick() {
    }
}
