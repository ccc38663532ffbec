/*
 * Hit-tests one button against the latest touch, updating its pressed flag and reporting a
 * completed tap.
 */
package app.ui;

import app.graphics.Texture;

/** Turns touch positions into button presses and taps. */
public final class ButtonUtil {
    private ButtonUtil() {
    }

    /**
     * Marks the button pressed while a finger is down over it and answers true when the finger
     * is lifted over it. A position of -500 (no new touch) is never a tap.
     */
    public static boolean wasTapped(Button button, BoardPosition position) {
        Texture t = button.icon != null ? button.icon : button.onTexture;
        // Bounds are half-open: a button at x 160 with a 160-wide texture covers x 160 to 319.
        boolean inside = position.x >= button.x && position.x < button.x + t.width
                && position.y >= button.y && position.y < button.y + t.height;
        button.pressed = position.pressed && inside;
        return !position.pressed && position.x != -500 && inside;
    }
}
