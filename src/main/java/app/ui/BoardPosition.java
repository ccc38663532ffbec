/*
 * All three fields are public and mutable; the constructor only copies its arguments into them.
 */
package app.ui;

/** A touch position (or a board cell) and whether the finger is down. */
public class BoardPosition {
    public int x;
    public int y;
    public boolean pressed;

    public BoardPosition(int x, int y, boolean pressed) {
        this.x = x;
        this.y = y;
        this.pressed = pressed;
    }
}
