/*
 * Mutable value that pairs a GL texture name with the pixel size of its image; Display.draw uses
 * width and height as the quad size.
 */
package app.graphics;

/** A GL texture name with the size of the image it holds. */
public class Texture {
    public int id;
    public int width;
    public int height;

    public Texture(int id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }
}
