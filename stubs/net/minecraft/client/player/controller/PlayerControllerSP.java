// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.player.controller;

import net.minecraft.client.Minecraft;

/** Single-player controls: applies the player's input each tick. */
public class PlayerControllerSP {
    protected final Minecraft mc;

    public PlayerControllerSP(Minecraft minecraft) {
        this.mc = minecraft;
    }

    public void tick() {
    }
}
