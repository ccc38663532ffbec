/*
 * Fetches the highscore table on a background thread each time the screen is entered. It draws a
 * throbber while loading, then either the table or a failure message with a retry button. loading,
 * loadSucceeded, highscores and localRank are shared between that thread and the frame thread.
 * After a successful load, update starts or steps each entry's OscillatingValue, and draw uses its
 * value as the x position of that row's name. lastFps marks the fade phase: 0 on enter, 1 after
 * the fade-in, 2 after back, then navigate(1) once the fade-out ends.
 */
package app.screen;

import javax.microedition.khronos.opengles.GL10;

import app.game.OscillatingValue;
import app.ui.ButtonUtil;
import network.ServerApi;
import app.input.TouchEvent;
import app.graphics.Background;
import app.graphics.Display;
import app.graphics.Rect;
import app.graphics.ShapeRenderer;
import app.graphics.Texture;
import app.core.GameContext;
import app.ui.BoardPosition;
import app.ui.Button;

public class HighscoresScreen extends Scene {
    private final Texture[] throbberFrames = new Texture[8];
    private final Button retryButton;
    private final Button backButton;
    /**
     * A screen-pixel rectangle built in enter from design coordinates and passed with every name.
     */
    private Rect highlightRect;
    private OscillatingValue[] highscores;
    private int localRank;
    // The loader thread clears loading last, so a frame that reads it false also sees the scores,
    // the rank and loadSucceeded.
    private volatile boolean loading;
    private boolean loadSucceeded;
    /**
     * Counts update calls down to below zero, at which point the throbber moves to the next frame.
     * Starting from 4, each frame stays up for 5 updates, so all 8 frames take 40 updates.
     */
    private int throbFrameTimer;
    private int throbFrameIndex;

    public HighscoresScreen(GameContext game, Display metrics, float scaleX, float scaleY) {
        super(game, metrics, scaleX, scaleY, true);
        for (int i = 0; i < this.throbberFrames.length; i++) {
            this.throbberFrames[i] = this.textureLoader.load("gfx/title_screen/large_progress_throbber0" + i + ".png", true);
        }
        this.retryButton = new Button("gfx/highscores_screen/retry_button.png", this.textureLoader);
        this.retryButton.x = 135;
        this.retryButton.y = 567;
        this.backButton = new Button("gfx/title_screen/back_button.png", this.textureLoader);
        this.backButton.x = 135;
        this.backButton.y = 652;
    }

    /**
     * Runs only while the background is fading. It moves lastFps from 0 to 1 after entering, and
     * navigates away when lastFps is 2.
     */
    private void handleTap() {
        final Background background = this.gameState.getBackground();
        background.update();
        if (background.isFinished()) {
            if (this.lastFps == 0) {
                this.lastFps = 1;
            } else if (this.lastFps == 2) {
                this.gameState.navigate(1);
            }
        }
    }

    private void loadHighscores() {
        // The flags are set on the calling thread before the thread starts, so the next frame
        // already sees loading as true and draws the throbber.
        this.loading = true;
        this.loadSucceeded = true;
        this.localRank = 0;
        new Thread() {
            @Override
            public void run() {
                try {
                    final ServerApi api = game.getServerApi();
                    highscores = api.getHighScores();
                    // The rank is requested only when a player id is set. Otherwise localRank
                    // stays 0, which matches no row because ranks start at 1.
                    if (settings.getPlayerId() != null) {
                        localRank = api.getPosition(settings.getPlayerId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, from either call, marks the load as failed. draw then shows
                    // the failure text, and update accepts a retry.
                    loadSucceeded = false;
                } finally {
                    loading = false;
                }
            }
        }.start();
    }

    @Override
    public void update() {
        final TouchEvent touchEvent = game.getInputState().getTouchEvent();
        final BoardPosition boardPosition = new BoardPosition(touchEvent.x, touchEvent.y, touchEvent.pressed);
        if (!this.gameState.getBackground().isFinished()) {
            handleTap();
        } else {
            board.onIdleTick();
            if (this.loading) {
                this.throbFrameTimer--;
                if (this.throbFrameTimer < 0) {
                    this.throbFrameIndex++;
                    if (this.throbFrameIndex >= this.throbberFrames.length) {
                        this.throbFrameIndex = 0;
                    }
                    this.throbFrameTimer = 4;
                }
            } else {
                if (this.loadSucceeded) {
                    // An entry whose span is still 0 is started once with x 50, the label's width
                    // at size 30, and 227. The value 227 is the same design width given to
                    // highlightRect. From then on it steps once per update.
                    for (final OscillatingValue highscore : highscores) {
                        if (highscore.span == 0) {
                            highscore.start(50, batch.getTextWidth(0, highscore.label, 30), 227);
                        } else {
                            highscore.step();
                        }
                    }
                }
                // Retry is only acted on after a failed load. Back remains available in both
                // outcomes.
                if (!this.loadSucceeded && ButtonUtil.wasTapped(this.retryButton, boardPosition)) {
                    this.loadHighscores();
                } else if (this.gameState.isBackPressed() || ButtonUtil.wasTapped(this.backButton, boardPosition)) {
                    this.gameState.startFadeOut();
                    this.lastFps = 2;
                }
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glScalef(this.scaleX, this.scaleY, 0.0f);
        this.renderer.begin();
        this.renderer.setTranslation(0, 0);
        drawBoard();
        ShapeRenderer.fillRect(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.3f, this.renderer);
        if (this.loading) {
            this.transform.x = 0;
            this.transform.y = 0;
            this.transform.width = 480;
            this.transform.height = 800;
            this.batch.drawText(0, 1, "Retrieving\nhighscores...", 30, this.transform, 1, 1, 0.0f, null);
            this.renderer.draw(this.throbberFrames[this.throbFrameIndex], 205, 465);
            return;
        }
        if (this.loadSucceeded) {
            // Rows start at y 84 and are 45 apart. After row k the position is 84 + 45k, which
            // first passes 800 at k = 16 (804), so at most 16 rows are drawn.
            this.transform.y = 84;
            this.transform.height = 45;
            int rank = 1;
            for (final OscillatingValue highscore : this.highscores) {
                this.transform.x = highscore.span == 0 ? 50 : highscore.value;
                this.transform.width = 300;
                // The row whose rank equals localRank is drawn with 4 instead of 1 as the second
                // argument, in both its name and its value.
                this.batch.drawText(0, (this.localRank == rank) ? 4 : 1, highscore.label, 30, this.transform, 0, 2, 0.0f, highlightRect);
                this.transform.x = 377;
                this.transform.width = 50;
                this.batch.drawText(0, (this.localRank == rank) ? 4 : 1, highscore.unit, 30, this.transform, 2, 2, 0.0f, null);
                this.transform.y += this.transform.height;
                if (this.transform.y > 800) {
                    break;
                }
                ++rank;
            }
            // The current rank line is added only when a player id is set and localRank is greater
            // than 10.
            if (this.settings.getPlayerId() != null && this.localRank > 10) {
                this.transform.x = 0;
                this.transform.y = 537;
                this.transform.width = 480;
                this.transform.height = 50;
                this.batch.drawText(0, 1, this.localizer.translate("Current rank") + ": " + this.localRank, 30, this.transform, 1, 2, 0.0f, null);
            }
            drawTouchButton(this.backButton);
            return;
        }
        this.transform.x = 0;
        this.transform.y = 0;
        this.transform.width = 480;
        this.transform.height = 800;
        this.batch.drawText(0, 1, "Failed to\nretrieve highscores", 30, this.transform, 1, 1, 0.0f, null);
        drawTouchButton(this.retryButton);
        drawTouchButton(this.backButton);
    }

    @Override
    public void enter() {
        gameState.startFadeIn();
        //Start-up here:
        this.lastFps = 0;
        // The rectangle is rebuilt on each entry from the current scale, truncating to whole
        // pixels. Example: with scaleX 1.5, x becomes 75 and width becomes (int) 340.5 = 340.
        this.highlightRect = new Rect();
        this.highlightRect.x = (int)(50.0f * this.scaleX);
        this.highlightRect.y = (int)(244.0f * this.scaleY);
        this.highlightRect.width = (int)(227.0f * this.scaleX);
        this.highlightRect.height = (int)(477.0f * this.scaleY);
        this.loadHighscores();
    }
}
