/*
 * Wraps a Robolectric-built AppHost so tests can step the game by hand: each frame calls the
 * renderer's onDrawFrame on a stub GL, then drains the main looper. Input goes in through the real
 * view and activity, and reflection reads the current scene and its state field. The surface is
 * created and sized 480 by 800 once in the constructor, which must come before any frame.
 */
package app.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.GameContext;
import app.gl.StubGL;
import app.screen.GameRenderer;

/** Test helper: opens AppHost under Robolectric and plays the GL thread's part frame by frame. */
public class GameDriver {
    /**
     * setup() takes the activity through create, start and resume before the renderer is fetched.
     */
    public final ActivityController<AppHost> controller = Robolectric.buildActivity(AppHost.class).setup();
    public final AppHost host = controller.get();
    public final GameRenderer renderer = host.getRenderer();
    public final GL11 gl = new StubGL().gl();

    public GameDriver() {
        // The renderer needs its surface created and sized before onDrawFrame, matching the 480 by
        // 800 layout that touch scales from.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);
    }

    /** Starts on the title menu with the settings of an earlier run (distinct colours) plus extra elements. */
    public static GameDriver title(String extra) throws IOException {
        // The file is written before the driver builds the activity, so the first settings load
        // reads it; extra is spliced in as raw XML before the closing tag.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.xml").toPath(),
                ("<settings><first_run>false</first_run><sound_enabled>true</sound_enabled><start_ups>1</start_ups>"
                + "<board_colour>12</board_colour><player_colour>0</player_colour><opponent_colour>4</opponent_colour>"
                + "<ui_colour>7</ui_colour>" + extra + "</settings>").getBytes(StandardCharsets.UTF_8));
        GameDriver d = new GameDriver();
        // Fails the test unless the scene reaches state 1 within 60 frames.
        assertTrue(d.until(() -> d.state() == 1, 60));
        return d;
    }

    public GameContext game() {
        return host.getGame();
    }

    /** One frame of the GL thread, then the main looper's messages. */
    public void frame() {
        renderer.onDrawFrame(gl);
        // Idling runs messages the frame posted to the main thread, so their effects are visible
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs frames until the condition holds; false if it did not within max frames. */
    public boolean until(BooleanSupplier condition, int max) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frame();
        }
        // The condition is checked before each frame and once more after the last, so at most max
        // frames run.
        return condition.getAsBoolean();
    }

    /** A press or release at x, y in layout units, through the GL view. */
    public void touch(float x, float y, boolean pressed) {
        long time = SystemClock.uptimeMillis();
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        MotionEvent event = MotionEvent.obtain(time, time, pressed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                x * metrics.widthPixels / 480f, y * metrics.heightPixels / 800f, 0);
        host.getView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press on one frame and the release on the next. */
    public void tap(float x, float y) {
        touch(x, y, true);
        // Press and release go on separate frames, so the game sees the button held on one frame
        // and the lift over it on the next.
        frame();
        touch(x, y, false);
        frame();
    }

    /** The back key, then one frame. */
    public void back() {
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    /** Closes the game as the system does, which saves the settings. */
    public void close() {
        // Going through pause lets the activity save its settings as on a device.
        controller.pause().stop().destroy();
    }

    /** The scene shown. */
    public Object scene() {
        return field(renderer, "currentScene");
    }

    public String sceneName() {
        return scene().getClass().getSimpleName();
    }

    /** The scene's own state field (gameState in GameScreen, currentStep in HelpScreen). */
    public int state() {
        Object scene = scene();
        // Names are tried in order and the first int field declared on the scene's own class wins;
        // fields of superclasses are not found.
        for (String name : new String[] {"state", "gameState", "currentStep"}) {
            try {
                Field field = scene.getClass().getDeclaredField(name);
                if (field.getType() == int.class) {
                    field.setAccessible(true);
                    return field.getInt(scene);
                }
            } catch (ReflectiveOperationException e) {
                // try the next name
            }
        }
        // -1 means the scene has none of these int fields.
        return -1;
    }

    /** A private field of a first-commit object, read as the launcher and tests observe it. */
    public static Object field(Object owner, String name) {
        // Reflection failures become an AssertionError, so a renamed field fails the test instead
        // of returning null.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
