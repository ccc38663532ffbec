/*
 * Lets the player pick four palette colours, for themselves, the opponent, the board and the
 * buttons, while keeping all four different. enter snapshots the current four indices into fields.
 * Each previous or next tap writes a new index straight into settings through cycleOption. Apply
 * keeps those writes, while back or the back key restores the snapshot first; both then fade out
 * in state 4, which advanceState turns into navigate(3) once the fade ends. As on the options
 * screen, update ignores input while paused, while fading or while the overlay is open.
 */
package app.screen;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameContext;
import app.game.MaterialColour;
import app.graphics.Background;
import app.graphics.Display;
import app.graphics.ShapeRenderer;
import app.graphics.Texture;
import app.input.TouchEvent;
import app.ui.BoardPosition;
import app.ui.Button;
import app.ui.ButtonUtil;

public class ThemeScreen extends Scene {
    private final Texture background = textureLoader.load("gfx/theme_screen/theme.png", true);
    private final Button previousButton;
    private final Button nextButton;
    private final Button bluePreviousButton;
    private final Button blueNextButton;
    private final Button greenPreviousButton;
    private final Button greenNextButton;
    private final Button yellowPreviousButton;
    private final Button yellowNextButton;
    private final Button applyButton;
    private final Button backButton;
    /**
     * Copies of the four colour indices taken in enter, in slot order 0 to 3, used to undo every
     * change when the screen is left with back.
     */
    private int redPlayerIndex, bluePlayerIndex, greenPlayerIndex, yellowPlayerIndex;
    /**
     * enter sets 0, advanceState turns it into 1 after the fade-in, and apply or back set 4.
     */
    private int state;

    public ThemeScreen(final GameContext context, final Display display,
                       final float scaleX, final float scaleY) {
        super(context, display, scaleX, scaleY, true);
        // Each row pairs a previous button at x 35 with a next button at x 375, on the same y as
        // its label in draw; the rows run from 150 to 450 in steps of 100.
        previousButton = new Button("gfx/theme_screen/previous_button.png", context.getTextures());
        previousButton.x = 35;
        previousButton.y = 150;
        nextButton = new Button("gfx/theme_screen/next_button.png", context.getTextures());
        nextButton.x = 375;
        nextButton.y = 150;
        bluePreviousButton = new Button("gfx/theme_screen/previous_button.png", context.getTextures());
        bluePreviousButton.x = 35;
        bluePreviousButton.y = 250;
        blueNextButton = new Button("gfx/theme_screen/next_button.png", context.getTextures());
        blueNextButton.x = 375;
        blueNextButton.y = 250;
        greenPreviousButton = new Button("gfx/theme_screen/previous_button.png", context.getTextures());
        greenPreviousButton.x = 35;
        greenPreviousButton.y = 350;
        greenNextButton = new Button("gfx/theme_screen/next_button.png", context.getTextures());
        greenNextButton.x = 375;
        greenNextButton.y = 350;
        yellowPreviousButton = new Button("gfx/theme_screen/previous_button.png", context.getTextures());
        yellowPreviousButton.x = 35;
        yellowPreviousButton.y = 450;
        yellowNextButton = new Button("gfx/theme_screen/next_button.png", context.getTextures());
        yellowNextButton.x = 375;
        yellowNextButton.y = 450;
        applyButton = new Button("gfx/theme_screen/apply_button.png", context.getTextures());
        applyButton.x = 255;
        applyButton.y = 650;
        backButton = new Button("gfx/title_screen/back_button.png", context.getTextures());
        backButton.x = 15;
        backButton.y = 650;
    }

    /**
     * Moves slot option (0 player, 1 opponent, 2 board, any other value the UI colour) one step in
     * direction through MaterialColour.palette, wrapping at both ends, and stores the first index
     * that none of the other three slots holds.
     */
    private void cycleOption(final int option, final int direction) {
        int currentIndex;
        switch (option) {
            case 0:
                currentIndex = settings.getPlayerColour();
                break;

            case 1:
                currentIndex = settings.getOpponentColour();
                break;

            case 2:
                currentIndex = settings.getBoardColour();
                break;

            default:
                currentIndex = settings.getUiColour();
                break;
        }
        // Step through the palette, skipping entries already taken by the other three slots
        boolean isDuplicate = true;
        while (isDuplicate) {
            isDuplicate = false;
            currentIndex += direction;
            // Wrapping example with an 8-entry palette: index 0 with direction -1 gives 7, and
            // index 7 with direction 1 gives 0.
            if (currentIndex < 0) {
                currentIndex = MaterialColour.palette.length - 1;
            } else if (currentIndex >= MaterialColour.palette.length) {
                currentIndex = 0;
            }

            // If every other index is taken, a full lap brings the slot back to its own index,
            // which is free when the four slots were distinct, so the loop stops with the value
            // unchanged. Example: palette of 4, player at 0, others at 1, 2 and 3; next tries 1, 2
            // and 3, then settles on 0.
            switch (option) {
                case 0:
                    isDuplicate = (currentIndex == settings.getOpponentColour())
                            || (currentIndex == settings.getBoardColour())
                            || (currentIndex == settings.getUiColour());
                    break;

                case 1:
                    isDuplicate = (currentIndex == settings.getPlayerColour())
                            || (currentIndex == settings.getBoardColour())
                            || (currentIndex == settings.getUiColour());
                    break;

                case 2:
                    isDuplicate = (currentIndex == settings.getPlayerColour())
                            || (currentIndex == settings.getOpponentColour())
                            || (currentIndex == settings.getUiColour());
                    break;

                default:
                    isDuplicate = (currentIndex == settings.getPlayerColour())
                            || (currentIndex == settings.getOpponentColour())
                            || (currentIndex == settings.getBoardColour());
                    break;
            }
        }
        // The new index goes straight into settings and nothing is held locally, which is why back
        // must restore the copies taken in enter.
        switch (option) {
            case 0:
                settings.setPlayerColour(currentIndex);
                break;

            case 1:
                settings.setOpponentColour(currentIndex);
                break;

            case 2:
                settings.setBoardColour(currentIndex);
                break;

            default:
                settings.setUiColour(currentIndex);
                break;
        }
    }

    /**
     * Runs the fade each frame and acts only on its last one: 0 becomes 1 after the fade-in, and 4
     * leaves through navigate(3), the same target the title screen uses after its options button.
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
                    gameState.navigate(3);
                    break;
            }
        }
    }

    @Override
    public void update() {
        final TouchEvent touch = game.getInputState().getTouchEvent();
        final BoardPosition tapSelection = new BoardPosition(touch.x, touch.y, touch.pressed);

        if (gameState.isPaused()) {
            return;
        }
        if (!gameState.getBackground().isFinished()) {
            advanceState();
            return;
        }
        board.onIdleTick();

        // The overlay takes the frame's input; its result is not read here.
        if (overlay.active) {
            overlay.update(tapSelection, gameState.isBackPressed());
            return;
        }

        // Only the first matching button is handled per frame. Slot ids 0 to 3 follow the rows
        // from top to bottom.
        if (state == 1) {
            if (ButtonUtil.wasTapped(previousButton, tapSelection)) {
                cycleOption(0, -1);
            } else if (ButtonUtil.wasTapped(nextButton, tapSelection)) {
                cycleOption(0, 1);
            } else if (ButtonUtil.wasTapped(bluePreviousButton, tapSelection)) {
                cycleOption(1, -1);
            } else if (ButtonUtil.wasTapped(blueNextButton, tapSelection)) {
                cycleOption(1, 1);
            } else if (ButtonUtil.wasTapped(greenPreviousButton, tapSelection)) {
                cycleOption(2, -1);
            } else if (ButtonUtil.wasTapped(greenNextButton, tapSelection)) {
                cycleOption(2, 1);
            } else if (ButtonUtil.wasTapped(yellowPreviousButton, tapSelection)) {
                cycleOption(3, -1);
            } else if (ButtonUtil.wasTapped(yellowNextButton, tapSelection)) {
                cycleOption(3, 1);
            } else if (ButtonUtil.wasTapped(applyButton, tapSelection)) {
                state = 4;
                gameState.startFadeOut();
            } else if (gameState.isBackPressed() || ButtonUtil.wasTapped(backButton, tapSelection)) {
                // Back and the back key restore the four indices saved in enter, then fade out the
                // same way as apply.
                settings.setPlayerColour(redPlayerIndex);
                settings.setOpponentColour(bluePlayerIndex);
                settings.setBoardColour(greenPlayerIndex);
                settings.setUiColour(yellowPlayerIndex);
                state = 4;
                gameState.startFadeOut();
            }
        }
    }

    @Override
    public void draw(final GL10 glGraphics) {
        glGraphics.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        glGraphics.glLoadIdentity();
        glGraphics.glScalef(scaleX, scaleY, 0);
        renderer.begin();
        renderer.setTranslation(0, 0);
        drawBoard();
        ShapeRenderer.fillRect(0, 0, 480, 800, 0, 0, 0, 0.3f, renderer);
        renderer.draw(background, 109, 42);

        drawTinyButton(previousButton);
        drawTinyButton(nextButton);
        // transform is reused for all four labels. x 155 and width 170 fill the gap between the
        // previous button at 35 and the next button at 375, and only y changes per row to match
        // the button rows.
        transform.x = 155;
        transform.y = 150;
        transform.width = 170;
        transform.height = 75;
        batch.drawText(0, 1, localizer.translate("You"), 30, transform, 1, 1, 0, null);

        drawTinyButton(bluePreviousButton);
        drawTinyButton(blueNextButton);
        transform.y = 250;
        batch.drawText(0, 1, localizer.translate("Opponent"), 30, transform, 1, 1, 0, null);

        drawTinyButton(greenPreviousButton);
        drawTinyButton(greenNextButton);
        transform.y = 350;
        batch.drawText(0, 1, localizer.translate("Board"), 30, transform, 1, 1, 0, null);

        drawTinyButton(yellowPreviousButton);
        drawTinyButton(yellowNextButton);
        transform.y = 450;
        batch.drawText(0, 1, localizer.translate("Buttons"), 30, transform, 1, 1, 0, null);

        drawTouchButton(applyButton);
        drawTouchButton(backButton);
    }

    @Override
    public void enter() {
        gameState.startFadeIn();
        state = 0;
        // The snapshot is retaken on every entry, so a later back undoes only the changes made
        // during this visit.
        redPlayerIndex = settings.getPlayerColour();
        bluePlayerIndex = settings.getOpponentColour();
        greenPlayerIndex = settings.getBoardColour();
        yellowPlayerIndex = settings.getUiColour();
    }
}
