/*
 * Turns an Android Bitmap into a GL 2D texture. create generates one name, binds it, sets
 * filtering and edge clamping, and uploads the bitmap as level 0. The GL11 is the only thing the
 * constructor keeps.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** Creates GL textures from bitmaps. */
public class GameTexture {
    private final GL11 gl;

    public GameTexture(Context context, GL11 gl) {
        this.gl = gl;
    }

    /** Uploads the bitmap into a new texture, left bound; smooth picks linear filtering over nearest. */
    public int create(Bitmap bitmap, boolean smooth) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
        // No mipmaps are uploaded, so the min filter must be a non-mipmap one like these for the
        // texture to be complete. The same filter is used for shrinking and enlarging.
        float filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        // Clamping stops linear filtering from blending in texels from the opposite edge at the
        // borders.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The new texture stays bound after the return; callers that track bindings must record it
        // themselves.
        return ids[0];
    }
}
