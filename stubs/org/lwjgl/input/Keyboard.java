// Stand-in for the game's class (not the real game): only what the mod uses.
package org.lwjgl.input;

import java.util.ArrayDeque;

import org.lwjgl.glfw.GLFW;

/**
 * Old-style keyboard input with the old key numbering. Key events from the window are queued by
 * {@link #queueKeyEvent(int, boolean)} and become visible to {@link #isKeyDown(int)} at {@link #poll()}.
 */
public class Keyboard {
    public static final int KEYBOARD_SIZE = 256;

    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 3;
    public static final int KEY_3 = 4;
    public static final int KEY_4 = 5;
    public static final int KEY_5 = 6;
    public static final int KEY_6 = 7;
    public static final int KEY_7 = 8;
    public static final int KEY_8 = 9;
    public static final int KEY_9 = 10;
    public static final int KEY_0 = 11;
    public static final int KEY_MINUS = 12;
    public static final int KEY_EQUALS = 13;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_Q = 16;
    public static final int KEY_W = 17;
    public static final int KEY_E = 18;
    public static final int KEY_R = 19;
    public static final int KEY_T = 20;
    public static final int KEY_Y = 21;
    public static final int KEY_U = 22;
    public static final int KEY_I = 23;
    public static final int KEY_O = 24;
    public static final int KEY_P = 25;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_A = 30;
    public static final int KEY_S = 31;
    public static final int KEY_D = 32;
    public static final int KEY_F = 33;
    public static final int KEY_G = 34;
    public static final int KEY_H = 35;
    public static final int KEY_J = 36;
    public static final int KEY_K = 37;
    public static final int KEY_L = 38;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_Z = 44;
    public static final int KEY_X = 45;
    public static final int KEY_C = 46;
    public static final int KEY_V = 47;
    public static final int KEY_B = 48;
    public static final int KEY_N = 49;
    public static final int KEY_M = 50;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_LMENU = 56;
    public static final int KEY_SPACE = 57;
    public static final int KEY_F1 = 59;
    public static final int KEY_F2 = 60;
    public static final int KEY_F3 = 61;
    public static final int KEY_F4 = 62;
    public static final int KEY_F5 = 63;
    public static final int KEY_F6 = 64;
    public static final int KEY_F7 = 65;
    public static final int KEY_F8 = 66;
    public static final int KEY_F9 = 67;
    public static final int KEY_F10 = 68;
    public static final int KEY_F11 = 87;
    public static final int KEY_F12 = 88;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_UP = 200;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_DOWN = 208;

    private static final boolean[] KEY_STATE = new boolean[KEYBOARD_SIZE];
    private static final ArrayDeque<int[]> PENDING = new ArrayDeque<>();
    private static final ArrayDeque<int[]> EVENTS = new ArrayDeque<>();
    private static int[] currentEvent;
    private static volatile boolean created;

    private Keyboard() {
    }

    /**
     * Only sets the flag in this stub, unlike LWJGL 2, where create() fails unless the display has
     * been created first.
     */
    public static void create() {
        created = true;
    }

    public static void destroy() {
        created = false;
        synchronized (PENDING) {
            PENDING.clear();
        }
        EVENTS.clear();
        java.util.Arrays.fill(KEY_STATE, false);
    }

    public static boolean isCreated() {
        return created;
    }

    /** Called from the window's key callback. */
    public static void queueKeyEvent(int key, boolean down) {
        if (key <= 0 || key >= KEYBOARD_SIZE) {
            return;
        }
        synchronized (PENDING) {
            PENDING.addLast(new int[] {key, down ? 1 : 0});
        }
    }

    /**
     * Applies the queued key events to the key state. A release that follows a press within the
     * same poll waits for the next poll, so a quick tap is seen as held for one frame.
     */
    public static void poll() {
        // Runs whether or not create() was called, unlike LWJGL 2, which throws
        // IllegalStateException when the keyboard has not been created.
        boolean[] pressed = new boolean[KEYBOARD_SIZE];
        synchronized (PENDING) {
            while (!PENDING.isEmpty()) {
                int[] event = PENDING.peekFirst();
                if (event[1] == 0 && pressed[event[0]]) {
                    break;
                }
                PENDING.pollFirst();
                pressed[event[0]] |= event[1] != 0;
                KEY_STATE[event[0]] = event[1] != 0;
                EVENTS.addLast(event);
            }
        }
    }

    /**
     * There is no created check here, and any key outside 1 to 255 gives false. LWJGL 2 instead
     * throws IllegalStateException when the keyboard has not been created.
     */
    public static boolean isKeyDown(int key) {
        return key > 0 && key < KEYBOARD_SIZE && KEY_STATE[key];
    }

    /** Moves to the next key event seen by poll(); false when there is none. */
    public static boolean next() {
        // Works without create() in this stub, unlike LWJGL 2, which throws IllegalStateException
        // when the keyboard has not been created.
        currentEvent = EVENTS.pollFirst();
        return currentEvent != null;
    }

    public static int getEventKey() {
        return currentEvent == null ? KEY_NONE : currentEvent[0];
    }

    public static boolean getEventKeyState() {
        return currentEvent != null && currentEvent[1] != 0;
    }

    /** Maps a GLFW key code to the old numbering, or KEY_NONE. */
    public static int fromGlfwKey(int glfwKey) {
        switch (glfwKey) {
            case GLFW.GLFW_KEY_ESCAPE: return KEY_ESCAPE;
            case GLFW.GLFW_KEY_1: return KEY_1;
            case GLFW.GLFW_KEY_2: return KEY_2;
            case GLFW.GLFW_KEY_3: return KEY_3;
            case GLFW.GLFW_KEY_4: return KEY_4;
            case GLFW.GLFW_KEY_5: return KEY_5;
            case GLFW.GLFW_KEY_6: return KEY_6;
            case GLFW.GLFW_KEY_7: return KEY_7;
            case GLFW.GLFW_KEY_8: return KEY_8;
            case GLFW.GLFW_KEY_9: return KEY_9;
            case GLFW.GLFW_KEY_0: return KEY_0;
            case GLFW.GLFW_KEY_MINUS: return KEY_MINUS;
            case GLFW.GLFW_KEY_EQUAL: return KEY_EQUALS;
            case GLFW.GLFW_KEY_BACKSPACE: return KEY_BACK;
            case GLFW.GLFW_KEY_TAB: return KEY_TAB;
            case GLFW.GLFW_KEY_Q: return KEY_Q;
            case GLFW.GLFW_KEY_W: return KEY_W;
            case GLFW.GLFW_KEY_E: return KEY_E;
            case GLFW.GLFW_KEY_R: return KEY_R;
            case GLFW.GLFW_KEY_T: return KEY_T;
            case GLFW.GLFW_KEY_Y: return KEY_Y;
            case GLFW.GLFW_KEY_U: return KEY_U;
            case GLFW.GLFW_KEY_I: return KEY_I;
            case GLFW.GLFW_KEY_O: return KEY_O;
            case GLFW.GLFW_KEY_P: return KEY_P;
            case GLFW.GLFW_KEY_ENTER: return KEY_RETURN;
            case GLFW.GLFW_KEY_LEFT_CONTROL: return KEY_LCONTROL;
            case GLFW.GLFW_KEY_A: return KEY_A;
            case GLFW.GLFW_KEY_S: return KEY_S;
            case GLFW.GLFW_KEY_D: return KEY_D;
            case GLFW.GLFW_KEY_F: return KEY_F;
            case GLFW.GLFW_KEY_G: return KEY_G;
            case GLFW.GLFW_KEY_H: return KEY_H;
            case GLFW.GLFW_KEY_J: return KEY_J;
            case GLFW.GLFW_KEY_K: return KEY_K;
            case GLFW.GLFW_KEY_L: return KEY_L;
            case GLFW.GLFW_KEY_LEFT_SHIFT: return KEY_LSHIFT;
            case GLFW.GLFW_KEY_Z: return KEY_Z;
            case GLFW.GLFW_KEY_X: return KEY_X;
            case GLFW.GLFW_KEY_C: return KEY_C;
            case GLFW.GLFW_KEY_V: return KEY_V;
            case GLFW.GLFW_KEY_B: return KEY_B;
            case GLFW.GLFW_KEY_N: return KEY_N;
            case GLFW.GLFW_KEY_M: return KEY_M;
            case GLFW.GLFW_KEY_RIGHT_SHIFT: return KEY_RSHIFT;
            case GLFW.GLFW_KEY_LEFT_ALT: return KEY_LMENU;
            case GLFW.GLFW_KEY_SPACE: return KEY_SPACE;
            case GLFW.GLFW_KEY_F1: return KEY_F1;
            case GLFW.GLFW_KEY_F2: return KEY_F2;
            case GLFW.GLFW_KEY_F3: return KEY_F3;
            case GLFW.GLFW_KEY_F4: return KEY_F4;
            case GLFW.GLFW_KEY_F5: return KEY_F5;
            case GLFW.GLFW_KEY_F6: return KEY_F6;
            case GLFW.GLFW_KEY_F7: return KEY_F7;
            case GLFW.GLFW_KEY_F8: return KEY_F8;
            case GLFW.GLFW_KEY_F9: return KEY_F9;
            case GLFW.GLFW_KEY_F10: return KEY_F10;
            case GLFW.GLFW_KEY_F11: return KEY_F11;
            case GLFW.GLFW_KEY_F12: return KEY_F12;
            case GLFW.GLFW_KEY_RIGHT_CONTROL: return KEY_RCONTROL;
            case GLFW.GLFW_KEY_UP: return KEY_UP;
            case GLFW.GLFW_KEY_LEFT: return KEY_LEFT;
            case GLFW.GLFW_KEY_RIGHT: return KEY_RIGHT;
            case GLFW.GLFW_KEY_DOWN: return KEY_DOWN;
            default: return KEY_NONE;
        }
    }
}
