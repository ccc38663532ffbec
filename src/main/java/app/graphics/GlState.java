/*
 * Shares the GL11 instance and remembers the last texture bound through bindTexture, so binding
 * the same name again makes no GL call. boundTexture starts at -1, so the first bind of any other
 * id reaches GL.
 */
package app.graphics;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** The GL instance and the texture last bound through this tracker. */
public class GlState {
    public final GL11 gl;
    private int boundTexture = -1;

    public GlState(GL11 gl) {
        this.gl = gl;
    }

    /** Binds a 2D texture unless this tracker bound the same one last. */
    public void bindTexture(int id) {
        if (id != boundTexture) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
            boundTexture = id;
        }
    }
}
