/*
 * Mutable rectangle with public fields and no validation; drawText reads clip boxes from it in
 * surface pixels, with y measured from the bottom.
 */
package app.graphics;

/** A rectangle in layout units (or screen pixels for a clip box). */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }
}
