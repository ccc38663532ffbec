package app.screen;

import android.opengl.GLSurfaceView;
import android.util.Base64;

import app.main.AppHost;
import app.core.GameContext;
import app.core.GameTexture;
import app.game.GameEngine;
import app.game.GameState;
import app.game.Settings;
import app.graphics.Display;
import app.graphics.GlState;
import app.graphics.TextureBatch;
import app.graphics.TextureLoader;
import network.ServerApi;
import app.ui.Dialog;
import app.util.RandomUtil;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONException;

/**
 * Handles the updating and rendering of the actual game.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Provides a reference to the top level application.
     */
    private final GameContext game;

    /**
     * The main texture atlas for the game.
     */
    private Display atlas;

    /**
     * Scaling value that is applied to x values when rendering.
     */
    private final float scaleX;

    /**
     * Scaling value that is applied to y values when rendering.
     */
    private final float scaleY;

    /**
     * Set while the game still needs to be initialized.
     */
    private boolean needsInitialization;

    /**
     * The last measured frame rate.
     */
    private long lastFps;

    /**
     * The current number of frames.
     */
    private long frameCount;

    /**
     * The frame count window start time.
     */
    private long fpsWindowStart;

    /**
     * The start time of the previous frame.
     */
    private long lastFrameStart;

    /**
     * The scene currently being shown.
     */
    private Scene currentScene;

    /**
     * The title screen scene.
     */
    private Scene menuScene;

    /**
     * The actual game scene.
     */
    private Scene playScene;

    /**
     * The help screen scene.
     */
    private Scene helpScene;

    /**
     * The game options screen scene.
     */
    private Scene optionsScene;

    /**
     * The high scores display screen.
     */
    private Scene highscoresScene;

    /**
     * The theme screen scene.
     */
    private Scene themeScene;

    /**
     * Creates a new game renderer with the given game context.
     *
     * @param game    A reference to the top level application.
     * @param scaleX  Scaling value that is applied to x values when rendering.
     * @param scaleY  Scaling value that is applied to y values when rendering.
     */
    public GameRenderer(GameContext game, float scaleX, float scaleY) {
        this.game = game;
        // store the scaling
        this.scaleX = scaleX;
        // Scenes receive these values when initialize creates them.
        this.scaleY = scaleY;

        // initialization waits for the first surface change
        this.needsInitialization = true;
    }

    /**
     * Initializes the game renderer.
     *
     * @param gl  The GL instance to use for rendering.
     */
    private void initialize(GL10 gl) throws IOException, JSONException {
        // cast the GL instance to a GL11 instance
        GL11 gl11 = (GL11) gl;

        // create a GL state tracking instance and store it in the manager
        GlState state = new GlState(gl11);
        // The GL state must exist before the texture loader and the batch, which both take it.
        game.setGlState(state);

        // create a texture manager and store it in the manager
        GameTexture textureManager = new GameTexture(game.getContext(), gl11);
        game.setTextureManager(textureManager);

        // create a texture loader and store it in the manager
        TextureLoader textureLoader = new TextureLoader(game.getContext(), textureManager, state);
        // The loader depends on both the texture manager and the GL state created above.
        game.setTextures(textureLoader);

        // create the main game texture atlas and get the batch renderer
        atlas = new Display(1024, gl11);
        TextureBatch batch = new TextureBatch(atlas);
        // The batch can only be set up after the atlas it renders into exists.
        batch.setup(state, game.getContext());
        game.setBatch(batch);

        // create the engine for playing the game and store it
        GameEngine board = new GameEngine(game.getAudio());
        // This must be stored before the scenes are built, because the Scene constructor reads the
        // engine from the game.
        game.setEngine(board);

        // create the server api and store it
        ServerApi server = new ServerApi();
        game.setServerApi(server);

        // create the overlay dialog for user choices and store it
        Dialog overlay = new Dialog(textureLoader, batch, game.getSettings());
        // The dialog needs the loader and the batch, so it is created after both.
        game.setDialog(overlay);

        // create all of the scenes that make up the game

        playScene = new GameScreen(game, atlas, scaleX, scaleY);
        // The scenes come last because the Scene constructor pulls the loader, batch, input,
        // dialog and engine from the game.
        optionsScene = new OptionsScreen(game, atlas, scaleX, scaleY);
        helpScene = new HelpScreen(game, atlas, scaleX, scaleY);
        menuScene = new TitleScreen(game, atlas, scaleX, scaleY);

        highscoresScene = new HighscoresScreen(game, atlas, scaleX, scaleY);
        themeScene = new ThemeScreen(game, atlas, scaleX, scaleY);

        // get the user settings to check for first run
        Settings settings = game.getSettings();
        // check for the first run without any gameplay
        if (settings.isFirstRun()) {
            // show the help scene first
            currentScene = helpScene;
            // clear the flag so its only the once
            settings.setFirstRun(false);
        } else {
            // start with the title screen
            currentScene = menuScene;
        }

        // enter must run once before the first update so the starting scene is set up.
        currentScene.enter();

        frameCount = 0;
        fpsWindowStart = System.currentTimeMillis();
        // Timing starts here so the first frame's pacing and FPS window don't include the setup
        // time.
        lastFrameStart = System.currentTimeMillis();

        scheduleDelayedMessage();
    }

    /**
     * Sends an empty message to the app host after a random delay of 8 to 30 seconds when the
     * stored value differs from the expected one and the validator does not report a valid
     * licence.
     */
    private void scheduleDelayedMessage() {
        // The decoded text is compared with the stored theme value.
        String original = new String(Base64.decode("Y29tLnBhcmFsbGVscmVhbGl0aWVzLmZvdXJpbmFyb3c=", Base64.DEFAULT));
        if (!game.getSettings().getTheme().equals(original)) {
            // A message is only scheduled when the value differs and the validator finds the
            // licence not valid.
            if (!game.getValidator().isValid()) {
                new Thread() {

                    @Override
                    public void run() {
                        long seconds = RandomUtil.nextInRange(8, 30);
                        // The delay is converted to milliseconds, so 8 seconds becomes 8000 ms.
                        long pauseTime = seconds * 1000;

                        try {
                            // An interrupt is ignored and ends the wait early. The message is
                            // still sent.
                            Thread.sleep(pauseTime);
                        } catch (InterruptedException e) {}

                        AppHost.handler.sendEmptyMessage(-1);
                    }

                }.start();
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // track how long last frame took to process
        long lastFrameTime = System.currentTimeMillis() - lastFrameStart;

        // if last frame was too quick then delay for a bit
        if (lastFrameTime < 16) {
            // sleep and catch exceptins but do nothing
            try {
                // Frames are paced to about 16 ms. If the last frame took 10 ms, this sleeps 6 ms.
                Thread.sleep(16 - lastFrameTime);
            } catch(InterruptedException e) {}
        }

        // skip the frame until the game has been initialized
        if (needsInitialization) {
            // Frames are dropped until onSurfaceChanged has finished initialize and cleared the
            // flag.
            return;
        }

        // remember the start time of this frame
        lastFrameStart = System.currentTimeMillis();

        // get the reference to the game state
        GameState gameState = game.getGameState();

        // get the screen shown before this frame
        int screen = gameState.getScreen();

        // ask the scene to update
        currentScene.update();
        // update the FPS counter for the scene
        currentScene.fps = lastFps;

        // only draw if the screen is still the same
        if (gameState.getScreen() == screen) {
            // ask the scene to draw
            currentScene.draw(gl);
        }
        // ask the scene to render
        currentScene.render(gl);

        // update the frame timing data
        frameCount++;

        // check to see if another second has passed and re-calculate counters
        if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
            // store the frames counted in the last second
            lastFps = frameCount;
            // lastFps counts the frames in a window of at least 1000 ms, so it can slightly
            // overstate the rate.
            frameCount = 0;
            fpsWindowStart = System.currentTimeMillis();
        }

        // check if the screen changed this frame to move between scenes
        if (gameState.getScreen() != screen) {
            // look at the screen to decide what new scene to use
            switch (gameState.getScreen()) {
                // Screen values outside 1 to 6 keep the current scene, but enter is still called on
                // it.
                case 1:
                    // go back to the menu scene
                    currentScene = menuScene;
                    break;
                case 2:
                    currentScene = playScene;
                    break;
                case 3:
                    currentScene = optionsScene;
                    break;
                case 4:
                    currentScene = highscoresScene;
                    break;
                case 5:
                    currentScene = helpScene;
                    break;
                case 6:
                    currentScene = themeScene;
                    break;
            }

            // tell the current scene we're entering it
            currentScene.enter();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // set up the viewport and camera
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The bottom and top arguments are swapped, so y grows downward from the top left corner.
        gl.glOrthof(0, width, height, 0, 1, -1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // prevent concurrent access to the game state
        synchronized (game.getGameState()) {
            // check if this is the first time running
            if (needsInitialization) {
                // This runs under the game state lock and at most once. The flag is cleared only
                // if initialize succeeds.
                try {
                    // perform any required initialization
                    initialize(gl);
                } catch (Exception e) {
                    // Checked I/O and JSON errors are rethrown unchecked, because this override
                    // cannot declare them.
                    throw new RuntimeException(e);
                }
                // all done with first run initialization
                needsInitialization = false;
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // set the clear col as grey
        gl.glClearColor(0.1F, 0.1F, 0.1F, 0.0F);

        // some default options for the speciifc OpenGL implementation
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1.0F);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // All 2D draws share one depth, so LEQUAL lets each later draw paint over the earlier
        // ones.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
}
