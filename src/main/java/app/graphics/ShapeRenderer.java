/*
 * Static helper that lets code outside app.graphics queue solid rectangles, since Display.fill is
 * package-private. The rectangle goes into the Display's current batch like any other quad.
 */
package app.graphics;

/** Solid rectangles drawn through a Display. */
public final class ShapeRenderer {
    private ShapeRenderer() {
    }

    /** Queues a rectangle of the given colour (components 0-1); the Display's own colour is kept. */
    public static void fillRect(int x, int y, int w, int h, float r, float g, float b, float a, Display d) {
        d.fill(x, y, w, h, r, g, b, a);
    }
}
