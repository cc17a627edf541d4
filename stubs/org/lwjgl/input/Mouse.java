// Stand-in for the game's class (not the real game): only what the mod uses.
package org.lwjgl.input;

/** Old-style mouse input: the window feeds positions and buttons, poll() makes them current. */
public class Mouse {
    private static volatile boolean created;
    private static volatile double pendingX;
    private static volatile double pendingY;
    private static final boolean[] PENDING_BUTTONS = new boolean[8];
    private static final boolean[] BUTTONS = new boolean[8];
    private static int x;
    private static int y;

    private Mouse() {
    }

    public static void create() {
        created = true;
    }

    public static void destroy() {
        created = false;
    }

    public static boolean isCreated() {
        return created;
    }

    /** Called from the window's cursor callback; y counts up from the bottom edge. */
    public static void setCursorPosition(double newX, double newY) {
        pendingX = newX;
        pendingY = newY;
    }

    /** Called from the window's mouse button callback. */
    public static void setButtonState(int button, boolean down) {
        if (button >= 0 && button < PENDING_BUTTONS.length) {
            synchronized (PENDING_BUTTONS) {
                PENDING_BUTTONS[button] = down;
            }
        }
    }

    public static void poll() {
        x = (int) pendingX;
        y = (int) pendingY;
        synchronized (PENDING_BUTTONS) {
            System.arraycopy(PENDING_BUTTONS, 0, BUTTONS, 0, BUTTONS.length);
        }
    }

    public static boolean isButtonDown(int button) {
        return button >= 0 && button < BUTTONS.length && BUTTONS[button];
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }
}
