/*
 * Feeds touches into InputState and calls ButtonUtil.wasTapped once per simulated frame, as the
 * screens do, to check when a tap counts. The button's loader is overridden to return a 210 by 80
 * texture. Placed at 135, 500, the button therefore covers x 135 to 344 and y 500 to 579.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.input.InputState;
import app.input.TouchEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Taps through InputState and ButtonUtil, as the screens read them each frame. */
@RunWith(RobolectricTestRunner.class)
public class ButtonUtilTest {
    private final InputState input = new InputState();
    private final Button button = new Button("gfx/game_screen/ok_button.png",
            new TextureLoader(null, null, null) {
                @Override
                public Texture load(String path, boolean smooth) {
                    return new Texture(1, 210, 80);
                }
            });
    {
        // An instance initializer runs after the field initializers, so the button already exists
        // here.
        button.x = 135;
        button.y = 500;
    }

    /** One GL frame: read the touch and ask the button, as the screens do. */
    private boolean frame() {
        TouchEvent e = input.getTouchEvent();
        return ButtonUtil.wasTapped(button, new BoardPosition(e.x, e.y, e.pressed));
    }

    @Test
    public void pressDragReleaseOverButtonTapsOnce() {
        // Pressing inside and dragging to the far corner (344, 579) keeps the button pressed. The
        // tap is reported once, on the first frame after the release, and not on the next.
        input.setTouch(140, 505, true);
        assertFalse(frame());
        input.setTouch(344, 579, true);
        assertFalse(frame());
        assertTrue(button.pressed && input.isRestarted());
        input.setTouch(344, 579, false);
        // Releasing the touch clears isRestarted before the frame reads it.
        assertFalse(input.isRestarted());
        assertTrue(frame());
        assertFalse(button.pressed);
        assertFalse(frame());
    }

    @Test
    public void releaseOutsideIsNoTap() {
        input.setTouch(140, 505, true);
        frame();
        // x 345 is one past the right edge (135 + 210), so the drag leaves the button and the
        // release there is no tap.
        input.setTouch(345, 505, true);
        assertFalse(frame() || button.pressed);
        input.setTouch(345, 505, false);
        assertFalse(frame());
    }
}
