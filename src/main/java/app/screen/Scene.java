package app.screen;

import app.core.GameContext;
import app.game.GameEngine;
import app.game.GameState;
import app.game.MaterialColour;
import app.game.Piece;
import app.game.Settings;
import app.graphics.Background;
import app.graphics.Display;
import app.graphics.Rect;
import app.graphics.ShapeRenderer;
import app.graphics.Texture;
import app.graphics.TextureBatch;
import app.graphics.TextureLoader;
import app.input.InputState;
import app.ui.Button;
import app.ui.Dialog;
import app.util.Localizer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract base class for all scenes. Provides common rendering such as the board and buttons.
 */
public abstract class Scene {

    /**
     * The last measured frame rate.
     */
    public long fps;

    protected int lastFps;

    /**
     * Provides access to the top level application that the scene is currently active within.
     */
    protected GameContext game;

    /**
     * Maintains the current state of the game.
     */
    protected GameState gameState;

    /**
     * Provides access to persistent user settings information.
     */
    protected Settings settings;

    /**
     * Used for rendering to the screen.
     */
    protected Display renderer;

    /**
     * Scaling value that is applied to x values when rendering.
     */
    protected final float scaleX;

    /**
     * Scaling value that is applied to y values when rendering.
     */
    protected final float scaleY;

    /**
     * Contains transformation information for rendeing.
     */
    protected Rect transform;

    /**
     * Used to help load textures.
     */
    protected TextureLoader textureLoader;

    /**
     * The throbber animation textures.
     */
    protected Texture[] throbbers;

    /**
     * Used to render textures to the screen efficiently.
     */
    protected TextureBatch batch;

    /**
     * Used to format numeric values.
     */
    protected NumberFormat numberFormat;

    /**
     * Provides access to user touch input.
     */
    protected InputState input;

    /**
     * Provides access to the dialog overlay.
     */
    protected Dialog overlay;

    /**
     * Translates the texts shown.
     */
    protected Localizer localizer;

    /**
     * The board used to play the game.
     */
    protected GameEngine board;

    /**
     * The texture for rendering the background board.
     */
    protected Texture backgroundTexture;

    /**
     * The texture for the board piece itself.
     */
    protected Texture boardTexture;

    /**
     * The texture for the tokens.
     */
    protected Texture tokenTexture;

    /**
     * The texture for the button U.I.
     */
    private Texture buttonTexture;

    /**
     * The texture for the tiny button U.I.
     */
    private Texture tinyButtonTexture;

    /**
     * Creates a new scene.
     *
     * @param game        A reference to the top level application, used for resource loading and scene
     *                    switching.
     * @param renderer    The display used for all rendering.
     * @param scaleX      Scaling value that is applied to x values when rendering.
     * @param scaleY      Scaling value that is applied to y values when rendering.
     * @param willRender  Whether the screen will be rendering itself or a different screen will be asked
     *                    to render.
     */
    public Scene(GameContext game, Display renderer, float scaleX, float scaleY, final boolean willRender) {
        // store the reference to the top level application
        this.game = game;
        // get a reference to the game state
        gameState = game.getGameState();
        // get a reference to the settings information
        settings = game.getSettings();
        // remember the renderer argument
        this.renderer = renderer;
        // remember the scaling values
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // create a common re-usale transform argument
        this.transform = new Rect();

        // check to see if the scene will render
        if (willRender) {
            // get reference to the texture loader
            this.textureLoader = game.getTextures();
            // load the throbber animation frames
            this.throbbers = new Texture[8];
            // When willRender is false, this whole branch is skipped. The loader, batch, input,
            // overlay, board and all textures then stay null, so the drawing helpers below must
            // only be used by scenes built with willRender true.
            for (int i = 0; i < this.throbbers.length; i++) {
                // Frame names are built from a single digit, so i = 3 loads
                // "gfx/ui/progress_throbber03.png". More than ten frames would change the name
                // pattern.
                throbbers[i] = this.textureLoader.load("gfx/ui/progress_throbber0" + i + ".png", true);
            }
            // get a reference to the texture batch
            this.batch = game.getBatch();
            // create a numer format instance for formatting values
            this.numberFormat = DecimalFormat.getInstance();
            // Values show at most one decimal place, so 12.345 formats as "12.3". The separators
            // follow the default locale.
            this.numberFormat.setMaximumFractionDigits(1);
            // get reference to the input handler
            this.input = game.getInputState();
            // get reference to the overlay dialog
            this.overlay = game.getDialog();
            this.localizer = game.getLocalizer();
            // get a reference to the game engine
            this.board = game.getEngine();

            // load the background, board, and token textures
            this.backgroundTexture = this.textureLoader.load("gfx/ui/background.png", true);
            this.boardTexture = this.textureLoader.load("gfx/board/board.png", true);
            // Tokens are tinted per player in drawBoard, so one shared token texture serves both
            // sides.
            this.tokenTexture = this.textureLoader.load("gfx/board/token.png", true);

            // load the button textures
            this.buttonTexture = this.textureLoader.load("gfx/ui/button.png", true);
            // The tiny button background is only used by drawTinyButton. Normal buttons use
            // buttonTexture.
            this.tinyButtonTexture = this.textureLoader.load("gfx/ui/tiny_button.png", true);
        }
    }

    /**
     * Perform the calculations required for each frame.
     */
    public abstract void update();

    /**
     * Perform the rendering required for each frame.
     *
     * @param gl  The GL instance to use for rendering.
     */
    public abstract void draw(GL10 gl);

    /**
     * Starts the scene.
     */
    public abstract void enter();

    /**
     * Draws the game board and players tokens.
     */
    protected void drawBoard() {
        // get the colours for the background board, player pieces and opponent pieces
        MaterialColour boardBottom = MaterialColour.palette[this.settings.getBoardColour()];
        // Each settings colour is an index into MaterialColour.palette and must stay inside its
        // bounds.
        MaterialColour playerBottom = MaterialColour.palette[this.settings.getPlayerColour()];
        MaterialColour opponentBottom = MaterialColour.palette[this.settings.getOpponentColour()];

        // set colour to the base background colour and render the background board
        this.renderer.setColour(boardBottom.red, boardBottom.green, boardBottom.blue, 1.0F);
        // Draw order is back to front: background first, then tokens, then the board on top of
        // them.
        this.renderer.draw(backgroundTexture, 0, 0);

        // get all the tokens that are placed on the board
        Piece[][] tokens = board.getGrid();

        // cycle through all tokens placed on the board already
        for (int column = 0; column < 6; column++) {
            // The grid is indexed as [column][row] and must be at least 6 by 7. A colourIndex of 1
            // is the player, 2 is the opponent, and any other value is an empty cell that is
            // skipped.
            for (int row = 0; row < 7; row++) {
                // check for a player piece
                if (tokens[column][row].colourIndex == 1) {
                    // set player colour and render the token
                    this.renderer.setColour(playerBottom.red, playerBottom.green, playerBottom.blue, 1.0F);
                    // The 300 offset matches the y position the foreground board is drawn at. The
                    // extra 2 pixels nudge the token inside its hole. For example, posY 0 draws at
                    // y 302.
                    this.renderer.draw(tokenTexture, tokens[column][row].posX + 2,
                            (int) tokens[column][row].posY + 300 + 2);
                }
                // check for an opponent piece
                else if (tokens[column][row].colourIndex == 2) {
                    // set opponent colour and render the token
                    this.renderer.setColour(opponentBottom.red, opponentBottom.green, opponentBottom.blue, 1.0F);
                    // The colour is set again before every token because it stays in effect for
                    // every later draw.
                    this.renderer.draw(tokenTexture, tokens[column][row].posX + 2,
                            (int) tokens[column][row].posY + 300 + 2);
                }
            }
        }

        // draw the piece that is currently dropping
        Piece droppingToken = board.getDropPiece();
        // check to ensure there is a dropping token
        if (droppingToken.colourIndex != 0) {
            // check for the available colours
            if (droppingToken.colourIndex == 1) {
                // A dropping piece uses the player colour only for index 1. Any other non-zero
                // index takes the opponent colour.
                this.renderer.setColour(playerBottom.red, playerBottom.green, playerBottom.blue, 1.0F);
            } else {
                // This also covers indexes other than 2, unlike the grid loop, which skips them.
                this.renderer.setColour(opponentBottom.red, opponentBottom.green, opponentBottom.blue, 1.0F);
            }
            // render the token
            this.renderer.draw(tokenTexture, droppingToken.posX + 2, (int) droppingToken.posY + 300 + 2);
        }

        // set the rendering colour to the base board colour
        this.renderer.setColour(boardBottom.red, boardBottom.green, boardBottom.blue, 1.0F);

        // draw the foreground board
        this.renderer.draw(this.boardTexture, 0, 300);
    }

    /**
     * Common button rendering method.
     *
     * @param texture  The menu icon texture to render.
     * @param x        The x position to render the button at.
     * @param y        The y position to render the button at.
     */
    protected void drawButton(Texture texture, int x, int y) {
        // get the colour for the U.I.
        MaterialColour uiBottom = MaterialColour.palette[this.settings.getUiColour()];

        // set colour to the U.I. colour and render the button
        this.renderer.setColour(uiBottom.red, uiBottom.green, uiBottom.blue, 1.0F);
        // The background is drawn first so the icon lands on top of it.
        this.renderer.draw(this.buttonTexture, x, y);
        // The colour is not reset here, so the icon also draws with the UI tint.
        this.renderer.draw(texture, x, y);
    }

    /**
     * Common button rendering method.
     *
     * @param button  The menu button to draw.
     */
    protected void drawTouchButton(Button button) {
        // get the colour for the U.I.
        MaterialColour uiBottom = MaterialColour.palette[this.settings.getUiColour()];

        // set colour to the U.I. colour and render the button
        renderer.setColour(uiBottom.red, uiBottom.green, uiBottom.blue, 1.0F);
        // The button background always uses the UI tint, whether or not the button is pressed.
        renderer.draw(buttonTexture, button.x, button.y);

        // check if the button has been touched
        if (button.pressed) {
            // The pressed icon replaces the normal icon rather than being drawn over it.
            this.renderer.draw(button.pressedIcon, button.x, button.y);
        } else {
            this.renderer.draw(button.icon, button.x, button.y);
        }
    }

    /**
     * Renders the common screen elements like the overlay and background animator.
     *
     * @param gl  The GL instance to use for rendering.
     */
    protected void render(GL10 gl) {
        // flush the texture batch
        this.batch.flush();

        // check if the background animator is active
        Background animationData = this.gameState.getBackground();
        // The animator quad covers the full 480 by 800 area and is drawn after the first flush, so
        // it tints everything the scene batched.
        if (!animationData.isFinished()) {
            // render the background animation quad
            ShapeRenderer.fillRect(0, 0, 480, 800, animationData.red, animationData.green,
                    animationData.blue, animationData.alpha, this.renderer);
        }

        // determine if the overlay is visible
        if (this.overlay.active) {
            // render the overlay quad to darken the background view
            ShapeRenderer.fillRect(0, 0, 480, 800, 0.0F, 0.0F, 0.0F, 0.75F, this.renderer);
            // render the overlay window
            this.overlay.draw(this.renderer);
        }

        // flush the texture batch again
        this.batch.flush();
        // flush the texture atlas
        this.renderer.flush();

        // remove the current texture from the framebuffer
        this.renderer.unbindTexture();
        // disable texture rendering and blending
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // Texturing and blending are left off here, so whatever draws next has to enable them
        // again.
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Common tiny button rendering method.
     *
     * @param button  The tiny menu button to draw.
     */
    protected void drawTinyButton(Button button) {
        // get the colour for the U.I.
        MaterialColour uiBottom = MaterialColour.palette[this.settings.getUiColour()];

        // set colour to the U.I. colour and render the tiny button
        this.renderer.setColour(uiBottom.red, uiBottom.green, uiBottom.blue, 1.0F);
        // Same as drawTouchButton, except that it uses the smaller background texture.
        this.renderer.draw(tinyButtonTexture, button.x, button.y);

        // check if the button has been touched
        if (button.pressed) {
            // Only one of the two icons is drawn for each frame.
            this.renderer.draw(button.pressedIcon, button.x, button.y);
        } else {
            this.renderer.draw(button.icon, button.x, button.y);
        }
    }
}
