/*
 * Mutable snapshot filled by InputState.getTouchEvent; its defaults match InputState's no-position
 * value of -500.
 */
package app.input;

/** One reading of the touch screen; x and y are -500 when there is no new position. */
public class TouchEvent {
    public int x = -500;
    public int y = -500;
    public boolean pressed;
}
