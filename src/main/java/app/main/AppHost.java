/*
 * Activity that wires the game together. onCreate loads the saved settings and builds the
 * GameContext, the sign-in client and the main-looper handler. It then sets up a GLSurfaceView
 * whose renderer draws the game and whose touch listener feeds InputState in 480x800 layout units.
 * onPause writes the settings back and pauses the view; onResume resumes the view and flags a lost
 * sign-in. The game's requests arrive as messages to the static handler, and handleMessage runs
 * them on the main thread.
 */
package app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core.GameContext;
import app.game.Settings;
import app.screen.GameRenderer;
import app.signin.SignInClient;
import app.util.XmlReader;

/** The launcher Activity: loads the settings, shows the GL view and runs the game's requests. */
public class AppHost extends Activity {
    /** Receives the game's requests on the main looper (see handleMessage). */
    public static Handler handler;

    private Settings settings;
    private GameContext game;
    private GLSurfaceView view;
    private GameRenderer renderer;
    private SignInClient signIn;
    /**
     * files/settings.xml in app-private storage; read in onCreate and rewritten in every onPause.
     */
    private File settingsFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsFile = new File(getFilesDir(), "settings.xml");
        settings = new Settings();
        if (settingsFile.exists()) {
            try {
                String xml = new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8);
                settings.loadFrom(XmlReader.parse(xml).getDocumentElement());
            } catch (Exception e) {
                settings = new Settings();
            }
        }
        settings.setTheme(getPackageName());
        game = new GameContext(this, settings);
        // From five recorded start-ups on, the rating prompt is marked due; GameState hides it
        // again once promptShown is set.
        if (settings.getStartUps() >= 5) {
            game.getGameState().setPromptDue(true);
        }
        signIn = new SignInClient(this);
        // Each onCreate replaces the static handler with one that calls this Activity's
        // handleMessage.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // Scale factors from the 480x800 layout to the screen; for example, a 1080x1920 screen
        // gives 2.25 and 2.4.
        renderer = new GameRenderer(game, width / 480f, height / 800f);
        view = new GLSurfaceView(this);
        view.setRenderer(renderer);
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // Down and move count as pressed, while up and cancel store a release at the last
            // position. Other actions, such as a second pointer, are ignored.
            boolean pressed = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            if (pressed || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Screen pixels are converted to layout units; on a 1080-wide screen, x 540
                // becomes 540 * 480 / 1080 = 240.
                game.getInputState().setTouch((int) (event.getX() * 480 / width), (int) (event.getY() * 800 / height), pressed);
            }
            // Every event is consumed, so the listener receives the rest of each gesture.
            return true;
        });
        setContentView(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key only sets a flag for the game to read; the Activity finishes only on
            // message -1.
            game.getGameState().setBackPressed(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Saved on every pause so the settings outlast the process. A failed write is only
            // logged.
            Files.write(settingsFile.toPath(), settings.toXml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            game.getLog().debug("settings not saved: " + e);
        }
        // Pausing the view stops its rendering until onResume resumes it.
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        String id = settings.getPlayerId();
        // A stored player id that the sign-in client no longer knows is only reported to the game
        // as a pending sign-out; it is not cleared here.
        if (id != null && !signIn.hasAccount(id)) {
            game.getGameState().setSignedOutPending(true);
        }
    }

    /** -1 quit, 2 ask for a rating, 4 open the store page, 6 sign in, 7 sign out, 9 sign out and resume. */
    private boolean handleMessage(Message message) {
        switch (message.what) {
            case -1:
                finish();
                break;
            case 2:
                // The request is dropped when the GameContext has no dialog.
                if (game.getDialog() != null) {
                    game.getDialog().showQuestion("Enjoying the game? Rate it now?");
                }
                break;
            case 4:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    game.getLog().debug("no store: " + e);
                }
                break;
            case 6:
                // The sign-in runs on the main thread. On success the player id and name are
                // stored with phase 1; otherwise phase 2 is stored with the error code.
                SignInClient.Result result = signIn.signIn();
                if (result.playerId != null) {
                    settings.setPlayerId(result.playerId);
                    settings.setPlayerName(result.playerName);
                    settings.setPhase(1);
                } else {
                    settings.setPhaseAndTicks(2, result.errorCode);
                }
                break;
            case 7:
            // 9 does everything 7 does and also unpauses the game.
            case 9:
                settings.setPlayerId(null);
                settings.setPhase(0);
                if (message.what == 9) {
                    game.getGameState().setPaused(false);
                }
                break;
            default:
                // Unknown codes return false, so the Handler reports the message as not handled.
                return false;
        }
        return true;
    }

    public GameRenderer getRenderer() {
        return renderer;
    }

    public GameContext getGame() {
        return game;
    }

    public GLSurfaceView getView() {
        return view;
    }
}
