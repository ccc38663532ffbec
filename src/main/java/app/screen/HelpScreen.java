/*
 * Shows a six-step help walkthrough over a demonstration board, followed by a scrolling list of
 * credits. All texts are translated and wrapped once in the constructor. Each counted tap advances
 * currentStep, resets the board and arranges pieces for that step, and draw picks the matching
 * texts. The inherited lastFps field is used as a phase marker: enter sets it to 0, advanceStep
 * moves it to 1 when the fade-in ends, and 2 records a requested exit that navigates away once the
 * fade-out finishes.
 */
package app.screen;

import javax.microedition.khronos.opengles.GL10;

import app.game.Piece;
import app.graphics.Background;
import app.graphics.Display;
import app.graphics.ShapeRenderer;
import app.core.GameContext;
import app.input.TouchEvent;
import app.ui.BoardPosition;

public class HelpScreen extends Scene {
    /**
     * Entries 0 to 12 are the walkthrough pages: three are drawn at step 0 and two at each of
     * steps 1 to 5. Entries 13 to 48, 36 in all, are the credits that step 6 scrolls.
     */
    private static final String[] helpTexts = {
            "The objective of the game is to form a line of 4 of your tokens before your opponent does.",
            "A line can be formed horizontally, vertically or diagonally.",
            "(Tap to continue)",
            "Players take turns dropping their tokens into the selected column onto the board.",
            "To select the column, simply drag your finger over the board, the selected column will be indicated by your token.",
            "When you wish to drop your token, simply relase your finger. The token will then drop.", "Play will then pass to your opponent.", "The game will continue in this fashion until one of you forms a line or the board is filled up.", "The player who successfully forms a line will earn a point. The first player to achieve the required number of points wins the match.", "You can choose to play 3, 5 or 10 points.",
            "Matches can be casual or ranked. In ranked matches, you will earn a point for each game you win. The best players will appear on the highscore screen.",
            "To play a ranked match you will need to sign in.",
            "You can customise the colour of the tokens, the game board and the user interface by tapping on Themes on the options screen.",
            "Music from OpenGameArt", "https://opengameart.org", "",
            "Puzzle Tune 1", "composer_one", "CC-BY 3.0",
            "Contemplation", "composer_two", "CC-BY 3.0",
            "Contemplation II", "composer_two", "CC-BY 3.0",
            "Bubbles", "composer_three", "CC-BY 3.0",
            "Crystal Cave (song18)", "composer_four", "CC-BY 3.0",
            "Cuddle Puzzle (Music)", "composer_five", "CC-BY-SA 3.0", "",
            "Music from FreeSound", "https://freesound.org", "",
            "Coin Drop", "sound_artist_one", "CC BY 3.0", "", "boo.wav", "sound_artist_two", "CC0", "",
            "3 Men Cheering", "sound_artist_three", "CC0"
    };
    /**
     * Parallel to helpTexts: each slot holds the translated, wrapped text for the same index.
     */
    private final String[] helpLines;
    private int currentStep;
    /**
     * The y position of the first credit entry. It drops by one on every draw call at step 6 and
     * restarts at 800 after the list has scrolled off.
     */
    private int scrollY;
    /**
     * The spacing between credit entries, taken from the line height at size 30 in enter.
     */
    private int textOffset;

    public HelpScreen(GameContext game, Display metrics, float scaleX, float scaleY) {
        super(game, metrics, scaleX, scaleY, true);
        this.helpLines = new String[HelpScreen.helpTexts.length];
        for (int i = 0; i < HelpScreen.helpTexts.length; i++) {
            this.transform.x = 0;
            this.transform.y = 0;
            this.transform.width = 460;
            this.transform.height = 800;
            // Each entry is translated and wrapped once at width 460 and size 20, and its lines
            // are joined with line breaks.
            this.helpLines[i] = String.join("\n", this.batch.wrapText(0, this.localizer.translate(HelpScreen.helpTexts[i]), 20, this.transform));
        }
    }

    /**
     * Runs only while the background is fading. When the fade ends, it moves lastFps from 0 to 1
     * after entering, or, with lastFps at 2, navigates away and leaves the board reset and silent.
     */
    private void advanceStep() {
        final Background background = this.gameState.getBackground();
        background.update();
        if (background.isFinished()) {
            if (this.lastFps == 0) {
                this.lastFps = 1;
            } else if (this.lastFps == 2) {
                this.gameState.navigate(1);
                this.board.reset(false);
                this.board.setSilent(true);
            }
        }
    }

    @Override
    public void update() {
        final TouchEvent touchEvent = game.getInputState().getTouchEvent();
        final BoardPosition boardPosition = new BoardPosition(touchEvent.x, touchEvent.y, touchEvent.pressed);
        if (!this.gameState.getBackground().isFinished()) {
            advanceStep();
            return;
        }
        // Back exits from any step by marking lastFps 2 and fading out.
        if (this.gameState.isBackPressed()) {
            this.lastFps = 2;
            this.gameState.startFadeOut();
        } else if (!boardPosition.pressed && boardPosition.x != -500 && boardPosition.y != -500) {
            this.currentStep++;
            // The board is cleared on every step, and then the step's layout is applied.
            this.board.reset(false);
            final Piece[][] board = this.board.getGrid();
            switch (this.currentStep) {
                case 1:
                    final Piece token = this.board.getDropPiece();
                    // The drop piece is placed above the board at x 136, which is column 2 at 68
                    // units per column (2 * 68 = 136). Steps 2 onward fill that same column.
                    token.colourIndex = 1;
                    token.posX = 136;
                    token.posY = -68.0f;
                    break;
                case 2:
                    board[5][2].colourIndex = 1;
                    break;
                default:
                    // Step 3 and later show a vertical line of four colour-1 pieces in column 2,
                    // rows 2 to 5, surrounded by colour-2 pieces.
                    board[5][2].colourIndex = 1;
                    board[4][2].colourIndex = 1;
                    board[3][2].colourIndex = 1;
                    board[2][2].colourIndex = 1;
                    board[4][3].colourIndex = 1;
                    board[5][3].colourIndex = 2;
                    board[5][4].colourIndex = 2;
                    board[4][4].colourIndex = 2;
                    board[5][1].colourIndex = 2;
                    board[5][5].colourIndex = 2;
                    break;
            }
            // A tap at step 6 pushes the step to 7, which is clamped back to 6 and starts the
            // exit. The credits therefore stay up until one more tap.
            if (this.currentStep > 6) {
                this.currentStep = 6;
                this.lastFps = 2;
                this.gameState.startFadeOut();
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
        // Every step dims the board with a 0.3 alpha black fill before drawing the text.
        ShapeRenderer.fillRect(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.3f, this.renderer);
        switch (this.currentStep) {
            case 0:
                this.transform.x = 10;
                this.transform.y = 10;
                this.transform.width = 470;
                this.transform.height = 800;
                this.batch.drawText(0, 1, this.helpLines[0], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 110;
                this.batch.drawText(0, 1, this.helpLines[1], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 210;
                // The third text of step 0 differs only in the argument after the transform, the
                // same value the credits use.
                this.batch.drawText(0, 1, this.helpLines[2], 20, this.transform, 1, 0, 0.0f, null);
                return;
            case 1:
                this.transform.x = 10;
                this.transform.y = 10;
                this.transform.width = 470;
                this.transform.height = 800;
                this.batch.drawText(0, 1, this.helpLines[3], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 110;
                this.batch.drawText(0, 1, this.helpLines[4], 20, this.transform, 0, 0, 0.0f, null);
                return;
            case 2:
                this.transform.x = 10;
                this.transform.y = 10;
                this.transform.width = 470;
                this.transform.height = 800;
                this.batch.drawText(0, 1, this.helpLines[5], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 110;
                this.batch.drawText(0, 1, this.helpLines[6], 20, this.transform, 0, 0, 0.0f, null);
                return;
            case 3:
                this.transform.x = 10;
                this.transform.y = 10;
                this.transform.width = 470;
                this.transform.height = 800;
                this.batch.drawText(0, 1, this.helpLines[7], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 110;
                this.batch.drawText(0, 1, this.helpLines[8], 20, this.transform, 0, 0, 0.0f, null);
                return;
            case 4:
                this.transform.x = 10;
                this.transform.y = 10;
                this.transform.width = 470;
                this.transform.height = 800;
                this.batch.drawText(0, 1, this.helpLines[9], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 110;
                this.batch.drawText(0, 1, this.helpLines[10], 20, this.transform, 0, 0, 0.0f, null);
                return;
            case 5:
                this.transform.x = 10;
                this.transform.y = 10;
                this.transform.width = 470;
                this.transform.height = 800;
                this.batch.drawText(0, 1, this.helpLines[11], 20, this.transform, 0, 0, 0.0f, null);
                this.transform.y = 110;
                this.batch.drawText(0, 1, this.helpLines[12], 20, this.transform, 0, 0, 0.0f, null);
                return;
            case 6:
                // Scrolling advances once per draw call, so its speed follows the frame rate.
                this.scrollY--;
                this.transform.x = 10;
                this.transform.y = this.scrollY;
                this.transform.width = 470;
                // Each credit entry is drawn in a box one textOffset high and then moved down by
                // that height.
                this.transform.height = this.textOffset;
                int index = 13;
                while (index < this.helpLines.length) {
                    this.batch.drawText(0, 1, this.helpLines[index], 20, this.transform, 1, 1, 0.0f, null);
                    this.transform.y += this.transform.height;
                    ++index;
                }
                // The list restarts at 800 once the position below the last entry is above -100.
                // Example: with a line height of 40, the 36 entries span 1440, so the restart
                // happens when scrollY drops below -1540.
                if (this.transform.y < -100) {
                    this.scrollY = 800;
                    return;
                }
                return;
            default:
        }
    }

    @Override
    public void enter() {
        gameState.startFadeIn();
        //Start-up here:
        this.lastFps = 0;
        this.currentStep = 0;
        // The spacing is measured here, at size 30, while the wrapped entries themselves are drawn
        // at size 20.
        this.textOffset = this.batch.getLineHeight(0, 30);
        this.scrollY = 800;
        this.board.reset(false);
        // The opening layout shows a diagonal line of colour-1 pieces from [5][1] to [2][4], mixed
        // with colour-2 pieces.
        final Piece[][] board = this.board.getGrid();
        board[5][1].colourIndex = 1;
        board[4][2].colourIndex = 1;
        board[3][3].colourIndex = 1;
        board[2][4].colourIndex = 1;
        board[5][0].colourIndex = 2;
        board[5][2].colourIndex = 2;
        board[5][3].colourIndex = 1;
        board[5][4].colourIndex = 1;
        board[4][3].colourIndex = 2;
        board[4][0].colourIndex = 2;
        board[3][4].colourIndex = 2;
        board[4][4].colourIndex = 2;
    }
}
