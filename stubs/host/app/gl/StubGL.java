/*
 * Draws nothing, unlike OpenGL ES: the proxied GL11 only hands out texture names from 1, keeps the
 * bound texture and copies the positions glDrawArrays would read.
 */
package app.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stands in for the device's GPU (OpenGL ES 1.x) in runs and tests: hands out texture names and
 * records what is bound and drawn; draws no pixels. Every other call does nothing and answers 0,
 * false or null.
 */
public final class StubGL implements InvocationHandler {
    private final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[] {GL11.class}, this);
    private int nextTexture = 1;
    private int boundTexture;
    private FloatBuffer vertexPointer;
    private int vertexSize;
    private float[] lastVertices = new float[0];

    /** The GL object to hand to the renderer (it is also a GL10). */
    public GL11 gl() {
        return gl;
    }

    public synchronized int boundTexture() {
        return boundTexture;
    }

    /** The positions (x, y pairs when the pointer had 2 components) used by the last glDrawArrays. */
    public synchronized float[] lastVertices() {
        return lastVertices.clone();
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                int n = (Integer) args[0];
                if (args[1] instanceof int[]) {
                    for (int i = 0; i < n; i++) {
                        ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        ((java.nio.IntBuffer) args[1]).put(nextTexture++);
                    }
                }
                return null;
            case "glBindTexture":
                boundTexture = (Integer) args[1];
                return null;
            // Stride and type are ignored, and a pointer that is not a FloatBuffer keeps the
            // previous one, though OpenGL ES accepts any buffer type.
            case "glVertexPointer":
                if (args[3] instanceof FloatBuffer) {
                    vertexSize = (Integer) args[0];
                    vertexPointer = (FloatBuffer) args[3];
                }
                return null;
            case "glDrawArrays":
                recordVertices((Integer) args[1], (Integer) args[2]);
                return null;
            case "toString":
                return "StubGL";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                return zero(method.getReturnType());
        }
    }

    private void recordVertices(int first, int count) {
        if (vertexPointer == null) {
            lastVertices = new float[0];
            return;
        }
        lastVertices = new float[count * vertexSize];
        FloatBuffer view = vertexPointer.duplicate();
        view.position(first * vertexSize);
        view.get(lastVertices);
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
