// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.input;

public enum InputDevice {
    keyboard,
    mouse
}
