/*
 * Passes touches from the view's touch listener to the game loop. Every method is synchronized, so
 * a reading never mixes the position and pressed flag of two different touches.
 */
package app.input;

/** The latest touch, written by the UI thread and read by the GL thread once a frame. */
public class InputState {
    /**
     * -500 puts the position off the 480x800 layout, to the left of it and above it.
     */
    private int x = -500;
    private int y = -500;
    private boolean pressed;

    /** Stores a touch in layout units (480x800). */
    public synchronized void setTouch(int x, int y, boolean pressed) {
        this.x = x;
        this.y = y;
        this.pressed = pressed;
    }

    /** A copy of the latest touch; a release is handed out once, then x and y read -500. */
    public synchronized TouchEvent getTouchEvent() {
        TouchEvent event = new TouchEvent();
        event.x = x;
        event.y = y;
        event.pressed = pressed;
        // Nothing is reset while pressed, so a finger held still yields the same position every
        // frame.
        if (!pressed) {
            x = -500;
            y = -500;
        }
        return event;
    }

    /** True from the moment a touch starts until the finger lifts. */
    public synchronized boolean isRestarted() {
        return pressed;
    }
}
