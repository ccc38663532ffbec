/*
 * Collects textured quads into three direct float buffers (positions, texture coordinates and
 * premultiplied colours) and sends each batch to GL in one glDrawArrays call. A batch holds quads
 * of one texture only: queuing a quad of another texture, or filling the capacity, draws the batch
 * first. Call begin before drawing, and flush or unbindTexture before the frame ends, because
 * quads still queued are not drawn. Coordinates are layout units shifted by setTranslation; the GL
 * projection is not set here.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import app.core.GameTexture;

/** Batches textured, tinted quads in layout units and draws them with GL vertex arrays. */
public class Display {
    /**
     * Two triangles of three vertices each, because quads are drawn as GL_TRIANGLES.
     */
    private static final int VERTS_PER_QUAD = 6;

    private final GL11 gl;
    private final int capacity;
    private final FloatBuffer positions;
    private final FloatBuffer texCoords;
    private final FloatBuffer colours;
    private Texture queuedTexture;
    private int queued;
    private Texture white;
    private int offsetX;
    private int offsetY;
    private float red = 1f;
    private float green = 1f;
    private float blue = 1f;
    private float alpha = 1f;

    /** @param capacity the number of quads held before a draw call is forced */
    public Display(int capacity, GL11 gl) {
        this.gl = gl;
        this.capacity = capacity;
        // Two floats (x, y) per vertex for positions and texture coordinates, and four (r, g, b,
        // a) for colours. For example, capacity 100 holds 600 vertices, which is 1200 position
        // floats.
        positions = buffer(capacity * VERTS_PER_QUAD * 2);
        texCoords = buffer(capacity * VERTS_PER_QUAD * 2);
        colours = buffer(capacity * VERTS_PER_QUAD * 4);
    }

    private static FloatBuffer buffer(int floats) {
        // Direct buffers in native byte order, as GL vertex-array pointers need, at 4 bytes per
        // float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Turns on texturing and alpha blending (premultiplied, as Android uploads bitmaps) and resets the colour to white. */
    public void begin() {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // ONE, rather than SRC_ALPHA, is the source factor because quad premultiplies its vertex
        // colours as well.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        setColour(255, 255, 255, 1f);
    }

    /** Offsets every later draw by (x, y). */
    public void setTranslation(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** Tints later draws; r, g, b 0-255, alpha 0-1. */
    public void setColour(int r, int g, int b, float alpha) {
        // Kept as 0-1 floats; for example, 255 becomes 1.0 and 128 becomes about 0.502.
        red = r / 255f;
        green = g / 255f;
        blue = b / 255f;
        this.alpha = alpha;
    }

    /** Queues the whole texture at (x, y) at its own size. */
    public void draw(Texture t, int x, int y) {
        quad(t, x, y, t.width, t.height, 0f, 0f, 1f, 1f, red, green, blue, alpha);
    }

    /** Queues a solid rectangle of the given colour (0-1) without changing the current colour. */
    void fill(int x, int y, int w, int h, float r, float g, float b, float a) {
        // The white pixel texture is made on the first fill, so a GL context must be current at
        // that moment.
        if (white == null) {
            white = createWhite();
        }
        quad(white, x, y, w, h, 0f, 0f, 1f, 1f, r, g, b, a);
    }

    /** Queues part (u0, v0)-(u1, v1) of a texture stretched over (x, y, w, h), tinted with r, g, b, a (0-1). */
    void quad(Texture t, float x, float y, float w, float h, float u0, float v0, float u1, float v1,
            float r, float g, float b, float a) {
        // && binds tighter than ||, so the batch is flushed when a different texture arrives or
        // when the buffers are full. queuedTexture is only read while queued > 0, so it may be
        // null after unbindTexture.
        if (queued > 0 && t.id != queuedTexture.id || queued == capacity) {
            flush();
        }
        queuedTexture = t;
        float left = x + offsetX;
        float top = y + offsetY;
        float right = left + w;
        float bottom = top + h;
        // Triangles (left,top)-(left,bottom)-(right,top) and
        // (right,top)-(left,bottom)-(right,bottom); the texture coordinates follow the same vertex
        // order.
        positions.put(left).put(top).put(left).put(bottom).put(right).put(top);
        positions.put(right).put(top).put(left).put(bottom).put(right).put(bottom);
        texCoords.put(u0).put(v0).put(u0).put(v1).put(u1).put(v0);
        texCoords.put(u1).put(v0).put(u0).put(v1).put(u1).put(v1);
        for (int i = 0; i < VERTS_PER_QUAD; i++) {
            // Premultiplied by alpha to match the blend function set in begin; for example, white
            // at alpha 0.5 is stored as (0.5, 0.5, 0.5, 0.5).
            colours.put(r * a).put(g * a).put(b * a).put(a);
        }
        queued++;
    }

    /** Draws everything queued. */
    public void flush() {
        if (queued == 0) {
            return;
        }
        // flip sets each limit to what was written, so GL reads only the queued vertices. The
        // clear calls after drawing reset the buffers for the next batch.
        positions.flip();
        texCoords.flip();
        colours.flip();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, queuedTexture.id);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, positions);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colours);
        // Six vertices for each queued quad.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, queued * VERTS_PER_QUAD);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        positions.clear();
        texCoords.clear();
        colours.clear();
        queued = 0;
    }

    /** Draws what is queued, then leaves no texture bound. */
    public void unbindTexture() {
        flush();
        queuedTexture = null;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }

    private Texture createWhite() {
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(Color.WHITE);
        // A 1x1 white texture with nearest filtering; tinting it with the quad colour gives a
        // solid fill. GameTexture keeps no Context, so null is passed here.
        return new Texture(new GameTexture(null, gl).create(pixel, false), 1, 1);
    }
}
