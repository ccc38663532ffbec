package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.game.GameEngine;
import app.game.Piece;
import app.gl.StubGL;
import app.screen.GameRenderer;
import server.StandInServer;

/**
 * Starts the game on Robolectric with the stand-in servers and plays the GL thread's part.
 * Run: mvn test -Dtest=GameLauncher [-Dframes=300] [-Dgap=30] [-Dtaps="x,y;back;..."]
 * [-Daccount=none|name@host] [-Dsettings=path]. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GameLauncher {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(8093, 8094);
        server.start();
        System.setProperty("game.server.host", "127.0.0.1");
        System.setProperty("game.server.url", "http://127.0.0.1:" + server.getHttpPort() + "/");
        try {
            play();
        } finally {
            server.stop();
        }
    }

    private void play() throws Exception {
        int frames = Integer.getInteger("frames", 300);
        int gap = Integer.getInteger("gap", 30);
        String tapList = System.getProperty("taps", "").trim();
        String[] taps = tapList.isEmpty() ? new String[0] : tapList.split(";");
        String account = System.getProperty("account", "player@example.com");
        String settingsPath = System.getProperty("settings", "");

        Application app = RuntimeEnvironment.getApplication();
        if (!account.equals("none")) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        }
        File stored = settingsPath.isEmpty() ? null : new File(settingsPath);
        File local = new File(app.getFilesDir(), "settings.xml");
        if (stored != null && stored.exists()) {
            Files.copy(stored.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        ActivityController<AppHost> controller = Robolectric.buildActivity(AppHost.class).setup();
        AppHost host = controller.get();
        GameRenderer renderer = host.getRenderer();
        View view = host.getView();
        GL11 gl = new StubGL().gl();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 800);

        Field sceneField = GameRenderer.class.getDeclaredField("currentScene");
        sceneField.setAccessible(true);
        String last = "";
        int nextTap = 0;
        String releasing = null;
        for (int frame = 1; frame <= frames; frame++) {
            if (releasing != null) {
                send(host, view, releasing, false);
                releasing = null;
            } else if (frame % gap == 0 && nextTap < taps.length) {
                releasing = taps[nextTap++].trim();
                System.out.println("frame " + frame + " tap " + releasing);
                send(host, view, releasing, true);
            }
            renderer.onDrawFrame(gl);
            shadowOf(Looper.getMainLooper()).idle();

            Object scene = sceneField.get(renderer);
            GameEngine board = host.getGame().getEngine();
            String now = "scene " + (scene == null ? "-" : scene.getClass().getSimpleName())
                    + " state " + stateOf(scene) + " board " + (board == null ? "-" : board.getState());
            if (!now.equals(last)) {
                System.out.println("frame " + frame + " " + now);
                last = now;
            }
            if (host.isFinishing()) {
                System.out.println("finished");
                break;
            }
        }

        controller.pause().stop().destroy();
        if (stored != null) {
            Files.copy(local.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        GameEngine board = host.getGame().getEngine();
        if (board != null) {
            Piece[][] grid = board.getGrid();
            for (Piece[] row : grid) {
                StringBuilder line = new StringBuilder();
                for (Piece piece : row) {
                    line.append(Math.abs(piece.colourIndex));
                }
                System.out.println(line);
            }
            System.out.println("score " + board.getPlayerWins() + " " + board.getOpponentWins());
        }
    }

    /** A press or release of one tap: "x,y" in layout units, or "back" for the back key. */
    private static void send(AppHost host, View view, String tap, boolean pressed) {
        if (tap.equals("back")) {
            host.dispatchKeyEvent(new KeyEvent(pressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        String[] xy = tap.split(",");
        float x = Float.parseFloat(xy[0].trim()) * view.getResources().getDisplayMetrics().widthPixels / 480f;
        float y = Float.parseFloat(xy[1].trim()) * view.getResources().getDisplayMetrics().heightPixels / 800f;
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, pressed ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The scene's own int field state (gameState in GameScreen, currentStep in HelpScreen), or "-". */
    private static String stateOf(Object scene) throws IllegalAccessException {
        if (scene == null) {
            return "-";
        }
        for (String name : new String[] {"state", "gameState", "currentStep"}) {
            try {
                Field field = scene.getClass().getDeclaredField(name);
                if (field.getType() == int.class) {
                    field.setAccessible(true);
                    return String.valueOf(field.getInt(scene));
                }
            } catch (NoSuchFieldException e) {
                // try the next name
            }
        }
        return "-";
    }
}
