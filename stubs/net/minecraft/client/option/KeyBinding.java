// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.option;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import net.minecraft.client.input.InputDevice;

/** A named key. Works before the game is up; isPressed() is false until the keyboard exists. */
public class KeyBinding {
    public static final List<KeyBinding> keyBindings = new ArrayList<>();

    public final String id;
    public InputDevice device = InputDevice.keyboard;
    public int keyCode;
    public InputDevice defaultDevice = InputDevice.keyboard;
    public int defaultKeyCode;

    public KeyBinding(String id) {
        this.id = id;
        synchronized (keyBindings) {
            keyBindings.add(this);
        }
    }

    public KeyBinding setDefault(InputDevice device, int keyCode) {
        this.defaultDevice = device;
        this.defaultKeyCode = keyCode;
        this.device = device;
        this.keyCode = keyCode;
        return this;
    }

    public void setBinding(InputDevice device, int keyCode) {
        this.device = device;
        this.keyCode = keyCode;
    }

    /** Whether the key is held right now. */
    public boolean isPressed() {
        if (this.device == InputDevice.mouse) {
            return Mouse.isCreated() && Mouse.isButtonDown(this.keyCode);
        }
        return Keyboard.isCreated() && Keyboard.isKeyDown(this.keyCode);
    }
}
