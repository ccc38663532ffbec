/*
 * Runs the options menu over the dimmed board: a sound toggle, a sign-in/sign-out button, a theme
 * button and back. An int state drives it. enter resets it to 0, advanceState moves it to 1 when
 * the fade-in ends, and taps in state 1 either change settings at once, start a sign-in wait in
 * state 2, or start a fade-out in state 3 or 4 that advanceState turns into a navigate call. While
 * the overlay is up, update only watches settings.getPhase() to close the overlay or show an
 * error.
 */
package app.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameContext;
import app.graphics.Background;
import app.graphics.Display;
import app.graphics.ShapeRenderer;
import app.graphics.Texture;
import app.input.TouchEvent;
import app.main.AppHost;
import app.ui.BoardPosition;
import app.ui.Button;
import app.ui.ButtonUtil;

public class OptionsScreen extends Scene {
    private final Texture background = textureLoader.load("gfx/options_screen/options.png", true);
    private final Button soundButton;
    private final Button signInButton;
    private final Button themeButton;
    private final Button backButton;
    /**
     * Set to 0 by enter, 1 while taps are accepted, 2 while a sign-in is awaited, and 3 or 4 while
     * fading out towards navigate(6) or navigate(1).
     */
    private int state;

    public OptionsScreen(final GameContext context, final Display display,
                         final float scaleX, final float scaleY) {
        super(context, display, scaleX, scaleY, true);
        soundButton = new Button("gfx/options_screen/sound_on_button.png",
                "gfx/options_screen/sound_off_button.png", context.getTextures());
        soundButton.x = 135;
        soundButton.y = 250;
        signInButton = new Button("gfx/options_screen/sign_in_button.png",
                "gfx/options_screen/sign_out_button.png", context.getTextures());
        signInButton.x = 135;
        signInButton.y = 350;
        themeButton = new Button("gfx/options_screen/theme_button.png", context.getTextures());
        themeButton.x = 135;
        themeButton.y = 450;
        backButton = new Button("gfx/title_screen/back_button.png", context.getTextures());
        backButton.x = 135;
        backButton.y = 650;
    }

    /**
     * Called each frame while the background fade runs, and acts only on the frame it finishes: 0
     * becomes 1 after the fade-in, and 3 or 4 leave the screen after the fade-out.
     */
    private void advanceState() {
        final Background background = gameState.getBackground();
        background.update();
        if (background.isFinished()) {
            switch (state) {
                case 0:
                    state = 1;
                    break;

                case 3:
                    gameState.navigate(6);
                    break;

                case 4:
                    gameState.navigate(1);
                    break;
            }
        }
    }

    @Override
    public void update() {
        final TouchEvent touch = game.getInputState().getTouchEvent();
        final BoardPosition tapSelection = new BoardPosition(touch.x, touch.y, touch.pressed);

        // A pause freezes everything, including the fade; while the fade runs, taps are ignored.
        if (gameState.isPaused()) {
            return;
        }
        if (!gameState.getBackground().isFinished()) {
            advanceState();
            return;
        }
        board.onIdleTick();

        // An open overlay takes the frame's input. In state 2, phase 2 swaps in an error and phase
        // 1 closes the overlay; after a sign-out, which keeps state 1, it closes once the phase is
        // back to 0.
        if (overlay.active) {
            overlay.update(tapSelection, gameState.isBackPressed());
            if (state == 2) {
                if (settings.getPhase() == 2) {
                    final int errorCode = settings.getPhaseTicks();
                    // An error code of 0 gives just the first sentence; a code of 5 adds a second
                    // line reading Error code 5.
                    overlay.showError("Failed to sign in." + ((errorCode != 0) ? ("\n Error code " + errorCode) : ""));
                    state = 1;
                } else if (settings.getPhase() == 1) {
                    overlay.active = false;
                    state = 1;
                }
            } else if (settings.getPhase() == 0) {
                overlay.active = false;
                state = 1;
            }
            return;
        }

        if (state == 1) {
            if (ButtonUtil.wasTapped(soundButton, tapSelection)) {
                // The stored flag and the music are switched together, so playback always follows
                // the setting.
                if (settings.isSoundEnabled()) {
                    settings.setSoundEnabled(false);
                    game.getMusic().stop();
                } else {
                    settings.setSoundEnabled(true);
                    game.getMusic().play(true);
                }
            } else if (ButtonUtil.wasTapped(signInButton, tapSelection)) {
                // A null player id means signed out, so the button signs in and waits in state 2;
                // otherwise it signs out and stays in state 1.
                if (settings.getPlayerId() == null) {
                    state = 2;
                    overlay.showProgress(localizer.translate("Signing in..."));
                    AppHost.handler.sendEmptyMessage(6);
                } else {
                    overlay.showProgress(localizer.translate("Signing out..."));
                    AppHost.handler.sendEmptyMessage(7);
                }
            } else if (ButtonUtil.wasTapped(themeButton, tapSelection)) {
                state = 3;
                gameState.startFadeOut();
            } else if (gameState.isBackPressed() || ButtonUtil.wasTapped(backButton, tapSelection)) {
                state = 4;
                gameState.startFadeOut();
            }
        }
    }

    @Override
    public void draw(final GL10 glGraphics) {
        glGraphics.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        glGraphics.glLoadIdentity();
        // Layout uses a 480 by 800 space scaled to the display; the black rectangle at 0.3 alpha
        // dims the whole board behind the panel.
        glGraphics.glScalef(scaleX, scaleY, 0);
        renderer.begin();
        renderer.setTranslation(0, 0);
        drawBoard();
        ShapeRenderer.fillRect(0, 0, 480, 800, 0, 0, 0, 0.3f, renderer);
        renderer.draw(background, 56, 91);

        // Toggle textures are chosen from the current settings on every frame, so a change made in
        // update shows on the next draw.
        Texture texture = settings.isSoundEnabled() ? soundButton.onTexture : soundButton.offTexture;
        drawButton(texture, soundButton.x, soundButton.y);

        texture = (settings.getPlayerId() == null) ? signInButton.onTexture : signInButton.offTexture;
        drawButton(texture, signInButton.x, signInButton.y);

        drawTouchButton(themeButton);
        drawTouchButton(backButton);
    }

    @Override
    public void enter() {
        gameState.startFadeIn();
        // Resetting to 0 keeps the buttons inactive until this fade-in finishes, even when the
        // screen is re-entered after leaving in state 3 or 4.
        state = 0;
    }
}
