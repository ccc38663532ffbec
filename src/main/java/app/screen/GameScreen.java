/*
 * Runs one match screen, either against the board's own logic or over a socket, and drives it with
 * an integer state held in the gameState field. That field shadows the inherited gameState object,
 * which is reached through super for the mode, back presses, fades and navigation. Each update
 * lets the background transition finish first, then toggles the quit menu, then hands input to
 * handleLocalPhase or handleNetworkPhase depending on the inherited mode, and finally resolves the
 * quit buttons. In network mode a thread started from updateStartup queues raw messages, and the
 * frame thread drains them one per frame. draw reads the same state value to choose the panel
 * highlight and any overlay.
 */
package app.screen;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.game.MaterialColour;
import app.game.Piece;
import app.main.AppHost;
import app.ui.ButtonUtil;
import network.SocketClient;
import app.input.InputState;
import app.input.TouchEvent;
import app.graphics.Background;
import app.graphics.ShapeRenderer;
import app.graphics.Texture;
import app.graphics.Display;
import app.core.GameContext;
import app.ui.BoardPosition;
import app.ui.Button;
import app.util.RandomUtil;

public class GameScreen extends Scene {
    /**
     * These textures load through the inherited textureLoader while the instance is being
     * constructed, which happens after the Scene constructor has run.
     */
    private final Texture playerPanel = textureLoader.load("gfx/game_screen/player_panel.png", true);
    private final Texture selectedPlayerPanel = textureLoader.load("gfx/game_screen/player_panel_selected.png", true);
    private final Texture fourInARowImage = textureLoader.load("gfx/game_screen/4_in_a_row.png", true);
    private final Texture boardFullImage = textureLoader.load("gfx/game_screen/board_full.png", true);
    private final Texture youWinImage = textureLoader.load("gfx/game_screen/you_win.png", true);
    private final Texture youLoseImage = textureLoader.load("gfx/game_screen/you_lose.png", true);
    private final Texture synchingImage = textureLoader.load("gfx/game_screen/synching.png", true);
    private final Texture quitImage = textureLoader.load("gfx/game_screen/quit.png", true);
    private final Texture opponentDisconnectedImage = textureLoader.load("gfx/game_screen/opponent_disconnected.png", true);
    private final Texture connectionLostImage = textureLoader.load("gfx/game_screen/connection_lost.png", true);
    private final Button okButton;
    private final Button yesButton;
    private final Button noButton;
    /**
     * The reader thread appends raw messages here and the frame thread removes them from the
     * front. Every access synchronizes on the list itself.
     */
    private final List<String> incomingMessages;
    /**
     * Both threads write this field: the reader thread sets it to 5 on disconnect, and every other
     * change is made on the frame thread. The reader thread also reads it, so that it does not
     * overwrite state 9.
     */
    private volatile int gameState;
    private boolean quitMenuOpen;
    private int localScore;
    private int remoteScore;
    /**
     * This is the wall-clock time at which the local turn countdown reaches zero. It is set only
     * by command 8 with field 1 equal to 13.
     */
    private long deadlineMillis;
    private long secondsLeft;
    /**
     * This holds the last whole-second value turned into countdownText, so the string is rebuilt
     * only when the displayed second changes.
     */
    private long lastSecondsLeft;
    private String countdownText;

    public GameScreen(GameContext game, Display metrics, float scaleX, float scaleY) {
        super(game, metrics, scaleX, scaleY, true);

        okButton = new Button("gfx/game_screen/ok_button.png", game.getTextures());
        // Button positions use the same unscaled 480 by 800 layout as draw, which glScalef then
        // maps to the screen with scaleX and scaleY.
        okButton.x = 135;
        okButton.y = 500;

        yesButton = new Button("gfx/game_screen/yes_button.png", game.getTextures());
        yesButton.x = 137;
        yesButton.y = 475;

        noButton = new Button("gfx/game_screen/no_button.png", game.getTextures());
        noButton.x = 137;
        noButton.y = 595;

        incomingMessages = new ArrayList<>();
    }

    /**
     * Starts a thread that sends the int 10 once and then loops on receiveMessage, queuing each
     * non-null packet. A null packet while the client is still connected just loops again. The
     * thread's only return is when a null packet arrives with the client disconnected: it then
     * sets state 5, which draw shows as the connection-lost overlay, unless state 9 is already
     * showing the result.
     */
    private void startMessageReader() {
        new Thread() {
            @Override
            public void run() {
                final SocketClient client = game.getSocketClient();
                client.sendInt(10);
                while (true) {
                    final String packet = client.receiveMessage();
                    if (packet != null) {
                        synchronized (incomingMessages) {
                            incomingMessages.add(packet);
                        }
                    } else if (!client.isConnected() && gameState != 9) {
                        gameState = 5;
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * Updates the board every frame and maps the board's state onto this screen's state. States 2
     * and 3 decide whether draw highlights the top ("You") panel or the bottom (opponent) panel.
     * When the board is in state 10, touches go straight to the board.
     */
    private void handleLocalPhase(BoardPosition boardPosition, TouchEvent touchEvent, boolean game_restarted) {
        board.update();

        // In state 9 only back or OK is accepted. Either one sets state 4 and starts the fade out,
        // and updateStartup finishes the exit once the background reports it has finished.
        if (gameState == 9) {
            if (super.gameState.isBackPressed() || ButtonUtil.wasTapped(okButton, boardPosition)) {
                gameState = 4;
                super.gameState.startFadeOut();
            }
        } else if (board.getState() == 10) {
            board.handleTouch(touchEvent, game_restarted);
        } else if (board.getState() == 6) {
            gameState = 7;
        } else if (board.getState() == 7) {
            gameState = 8;
        } else if (board.getState() == 3) {
            // After switchPlayer, the board state decides whose panel is highlighted: board state
            // 10 gives screen state 2 (top panel), and anything else gives 3 (bottom panel).
            board.switchPlayer();
            gameState = board.getState() == 10 ? 2 : 3;
        } else if (board.getState() == 9) {
            // reset(true) refreshes the win counts, so both scores are copied from the board
            // rather than counted here. If the board is in state 12 after the reset, the screen
            // moves to state 9 and shows the result overlay.
            board.reset(true);
            this.localScore = this.board.getPlayerWins();
            this.remoteScore = this.board.getOpponentWins();
            if (this.board.getState() == 12) {
                this.gameState = 9;
            } else {
                this.gameState = this.board.getState() == 10 ? 2 : 3;
            }
        }

    }


    /**
     * The network counterpart of handleLocalPhase. It first consumes at most one queued message,
     * then acts on the screen state. States 5, 6 and 9 only wait for back or OK. Any other state
     * advances the board and, on the local turn (state 2), passes touches to the board and sends
     * the chosen column.
     */
    private void handleNetworkPhase(BoardPosition boardPosition, TouchEvent touchEvent, boolean game_restarted) {
        // Message handling pauses while the board is in state 2. The board enters that state once
        // handleTouch commits a local drop, so queued messages wait until it leaves.
        if (this.board.getState() != 2) {
            synchronized (incomingMessages) {
                if (!this.incomingMessages.isEmpty()) {
                    final String message = this.incomingMessages.remove(0);
                    // Example: "16:1:2:5:0" splits into five fields. Command 16 with field 1 equal
                    // to 1 adds one to localScore and marks column 2, row 5 with alignment 0. A
                    // command that has no case is removed from the queue and ignored.
                    final String[] components = message.split(":");
                    final int command = Integer.parseInt(components[0]);
                    switch (command) {
                        case 5:
                            this.board.dropPieceInColumn(Integer.parseInt(components[1]));
                            break;
                        case 6:
                            // showResult receives field 1, and draw later picks the win or lose
                            // image from board.getWinner.
                            this.gameState = 9;
                            this.board.showResult(Integer.parseInt(components[1]));
                            break;
                        case 8:
                            // Example: "8:13:30" starts the match with startMatch(true), gives the
                            // local player the turn (state 2) and sets the deadline 30 * 1000 =
                            // 30000 ms from now. Any other field 1 starts with startMatch(false)
                            // in state 3 and leaves the deadline unchanged. The break inside the
                            // if keeps the first path from falling into the second.
                            if (Integer.parseInt(components[1]) == 13) {
                                this.board.startMatch(true);
                                this.gameState = 2;
                                this.deadlineMillis = System.currentTimeMillis() + (1000L * Long.parseLong(components[2]));
                                this.countdownText = "";
                                break;
                            }
                            this.board.startMatch(false);
                            this.gameState = 3;
                            break;
                        case 15:
                            // State 6 shows the opponent-disconnected overlay with OK.
                            this.gameState = 6;
                            break;
                        // Field 1 equal to 1 scores for the local player, anything else for the
                        // opponent. Fields 2 to 4 are the column and row of the first cell of the
                        // line of four and its alignment.
                        case 16:
                            //Update scoring
                            if (Integer.parseInt(components[1]) == 1) {
                                this.localScore++;
                            } else {
                                this.remoteScore++;
                            }
                            //Mark the line
                            final int column = Integer.parseInt(components[2]);
                            final int row = Integer.parseInt(components[3]);
                            final int alignment = Integer.parseInt(components[4]);
                            // Coordinates outside the grid skip only the marking. The score and
                            // state 7 still apply.
                            if (isOnBoard(column, row)) {
                                this.board.markWinningLine(column, row, alignment);
                            }
                            //Update the gamestate
                            this.gameState = 7;
                            break;
                        case 17:
                            // State 8 shows the board-full image while the board clears.
                            this.board.startClearing();
                            this.gameState = 8;
                            break;
                    }
                }
            }
        }

        switch (this.gameState) {
            case 5:
            case 6:
            case 9:
                // The overlay states do not update the board. Back or OK sets state 4 and starts
                // the fade out that updateStartup completes.
                if (super.gameState.isBackPressed() || ButtonUtil.wasTapped(this.okButton, boardPosition)) {
                    this.gameState = 4;
                    super.gameState.startFadeOut();
                    return;
                }
                break;
            default:
                this.board.update();
                // When the board reaches state 9 after an update, it is reset, the same int 10
                // that the reader thread sends at start is sent again, and the screen shows the
                // synching image (state 11) until a later command changes the state.
                if (this.board.getState() == 9) {
                    this.board.reset(false);
                    game.getSocketClient().sendInt(10);
                    this.gameState = 11;
                    return;
                }
                if (this.gameState == 2) {
                    if (this.board.getState() == 1) {
                        // The countdown advances only on the local turn while the board is in
                        // state 1, so the remaining seconds stay fixed at other times.
                        updateCountdown();
                        this.board.handleTouch(touchEvent, game_restarted);
                        // The committed column is the cursor's x, which is sent through
                        // sendStatus. From then on the board stays in state 2 and message reading
                        // is paused.
                        if (this.board.getState() == 2) {
                            final BoardPosition selected = this.board.getCursor();
                            game.getSocketClient().sendStatus(selected.x);
                            return;
                        }
                        return;
                    } else {
                        // Board state 3 on the local turn sends a ping and moves to state 10,
                        // which draw still highlights as the local player's panel.
                        if (this.board.getState() == 3) {
                            game.getSocketClient().sendPing();
                            this.gameState = 10;
                            return;
                        }
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * Runs only while the background transition is active, and acts once it has finished. State 0,
     * set by enter, starts the message reader in network mode and waits in state 11 for command 8.
     * In local mode it picks the starting panel from the board state, where 11 gives state 3 and
     * anything else gives 2. State 4 leaves the screen.
     */
    private void updateStartup() {
        final Background background = super.gameState.getBackground();
        background.update();
        if (background.isFinished()) {
            if (this.gameState == 0) {
                if (super.gameState.getMode() != 0) {
                    this.gameState = 11;
                    startMessageReader();
                } else {
                    this.gameState = this.board.getState() == 11 ? 3 : 2;
                }
            } else if (this.gameState == 4) {
                // The socket client is closed on every exit, in local mode too, before navigating.
                // The board is then reset and silenced for the screen that follows.
                game.getSocketClient().close();
                super.gameState.navigate(1);
                this.board.reset(false);
                this.board.setSilent(true);
                if (super.gameState.isPromptDue()) {
                    super.gameState.setPromptShown(true);
                    AppHost.handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * The grid is indexed [row][column]. Both bounds are checked before indexing, and the column
     * is checked against that row's own length. Example: on a grid of 6 rows, row 6 fails row < 6
     * and returns false.
     */
    private boolean isOnBoard(int column, int row) {
        final Piece[][] pieces = this.board.getGrid();
        return row >= 0 && row < pieces.length && column >= 0 && column < pieces[row].length;
    }

    private void updateCountdown() {
        // Integer division truncates toward zero. Examples: 10500 ms left gives 10, -500 ms gives
        // 0, and -1500 ms gives -1, which is shown as "0".
        this.secondsLeft = (this.deadlineMillis - System.currentTimeMillis()) / 1_000L;
        if (this.lastSecondsLeft != this.secondsLeft) {
            this.lastSecondsLeft = this.secondsLeft;
            this.countdownText = this.secondsLeft < 0 ? "0" : String.valueOf(this.secondsLeft);
        }

    }

    @Override
    public void update() {
        final InputState inputState = game.getInputState();
        final TouchEvent touchEvent = inputState.getTouchEvent();
        final BoardPosition boardPosition = new BoardPosition(touchEvent.x, touchEvent.y, touchEvent.pressed);
        // While the fade runs, only updateStartup is called, so no input reaches the board or the
        // quit menu.
        if (!super.gameState.getBackground().isFinished()) {
            updateStartup();
            return;
        }
        // Back toggles the quit menu in every state except 9, where back is handled by the result
        // overlay's OK path instead.
        if (this.gameState != 9 && super.gameState.isBackPressed()) {
            this.quitMenuOpen = !this.quitMenuOpen;
        }
        if (super.gameState.getMode() == 0) {
            // The phase handlers read the same back press, so in states 5, 6 and 9 back also
            // starts the exit.
            handleLocalPhase(boardPosition, touchEvent, inputState.isRestarted());
        } else {
            handleNetworkPhase(boardPosition, touchEvent, inputState.isRestarted());
        }
        if (this.quitMenuOpen) {
            // Yes leaves the screen by the same route as OK: state 4, a fade out, and then
            // updateStartup.
            if (ButtonUtil.wasTapped(this.yesButton, boardPosition)) {
                this.gameState = 4;
                super.gameState.startFadeOut();
                return;
            }
            if (super.gameState.isBackPressed() || ButtonUtil.wasTapped(this.noButton, boardPosition)) {
                this.quitMenuOpen = false;
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        final MaterialColour boardColour = MaterialColour.palette[this.settings.getBoardColour()];
        final MaterialColour tokenColour = MaterialColour.palette[this.settings.getPlayerColour()];
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glScalef(this.scaleX, this.scaleY, 0.0f);
        this.renderer.begin();
        this.renderer.setTranslation(0, 0);
        drawBoard();
        this.renderer.setColour(boardColour.red, boardColour.green, boardColour.blue, 1.0f);
        this.renderer.draw(this.playerPanel, 15, 60);
        // States 2 and 10 highlight the top panel, and state 3 highlights the bottom one.
        if (this.gameState == 2 || this.gameState == 10) {
            this.renderer.draw(this.selectedPlayerPanel, 15, 60);
        }
        this.transform.x = 15;
        this.transform.y = 60;
        this.transform.width = this.playerPanel.width;
        this.transform.height = this.playerPanel.height;
        this.batch.drawText(0, 1, this.localizer.translate("You"), 30, this.transform, 0, 1, 0.0f, null);
        this.transform.x = 15;
        this.transform.y = 60;
        this.transform.width = this.playerPanel.width;
        this.transform.height = this.playerPanel.height;
        this.batch.drawText(0, 1, String.valueOf(this.localScore), 30, this.transform, 2, 1, 0.0f, null);
        this.renderer.setColour(boardColour.red, boardColour.green, boardColour.blue, 1.0f);
        this.renderer.draw(this.playerPanel, 15, 140);
        if (this.gameState == 3) {
            this.renderer.draw(this.selectedPlayerPanel, 15, 140);
        }
        this.transform.x = 15;
        this.transform.y = 140;
        this.transform.width = this.playerPanel.width;
        this.transform.height = this.playerPanel.height;
        this.batch.drawText(0, 1, super.gameState.getOpponentName(), 30, this.transform, 0, 1, 0.0f, null);
        this.transform.x = 15;
        this.transform.y = 140;
        this.transform.width = this.playerPanel.width;
        this.transform.height = this.playerPanel.height;
        this.batch.drawText(0, 1, String.valueOf(this.remoteScore), 30, this.transform, 2, 1, 0.0f, null);
        if (this.gameState == 2 && (this.board.getState() == 1 || this.board.getState() == 10)) {
            // The countdown text is drawn only once 10 or fewer seconds remain.
            if (this.secondsLeft <= 10L) {
                this.transform.x = 0;
                this.transform.y = 300;
                this.transform.width = 480;
                this.transform.height = 410;
                this.batch.drawText(0, 1, this.countdownText, 40, this.transform, 1, 1, 0.0f, null);
            }
            final BoardPosition token = this.board.getCursor();
            // A cursor coordinate of -1 means there is no column to show. Otherwise the token sits
            // above its column at 68 units per column: column 3 is drawn at x = 3 * 68 + 2 = 206.
            if (!(token.x == -1 || token.y == -1)) {
                this.renderer.setColour(tokenColour.red, tokenColour.green, tokenColour.blue, 1.0f);
                this.renderer.draw(this.tokenTexture, token.x * 68 + 2, 234);
            }
        }
        this.batch.flush();
        if (this.gameState == 5) {
            ShapeRenderer.fillRect(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.75f, this.renderer);
            this.renderer.draw(this.connectionLostImage, 73, 275);
            drawTouchButton(this.okButton);
        } else if (this.gameState == 6) {
            ShapeRenderer.fillRect(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.75f, this.renderer);
            this.renderer.draw(this.opponentDisconnectedImage, 40, 275);
            drawTouchButton(this.okButton);
        } else if (this.gameState == 7) {
            this.renderer.draw(this.fourInARowImage, 48, 225);
        } else if (this.gameState == 8) {
            this.renderer.draw(this.boardFullImage, 32, 225);
        } else if (this.gameState == 11) {
            this.renderer.draw(this.synchingImage, 105, 217);
        } else if (this.gameState == 9) {
            // The result overlay dims at 0.3 alpha instead of 0.75. A winner value of 0 selects
            // the lose image, and any other value selects the win image.
            ShapeRenderer.fillRect(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.3f, this.renderer);
            if (this.board.getWinner() == 0) {
                this.renderer.draw(this.youLoseImage, 74, 226);
            } else {
                this.renderer.draw(this.youWinImage, 94, 226);
            }
            drawTouchButton(this.okButton);
        }
        if (this.quitMenuOpen) {
            ShapeRenderer.fillRect(0, 0, 480, 800, 0.0f, 0.0f, 0.0f, 0.75f, this.renderer);
            this.renderer.draw(this.quitImage, 164, 250);
            drawTouchButton(this.yesButton);
            drawTouchButton(this.noButton);
        }
    }

    @Override
    public void enter() {
        // State 0 makes updateStartup choose the start path once the fade-in has finished.
        super.gameState.startFadeIn();
        //Start-up here:
        this.gameState = 0;
        game.getMusic().play(RandomUtil.nextInt(5), true);
        this.quitMenuOpen = false;
        this.board.attachComputer(super.gameState.getDifficulty(), super.gameState.getTarget());
        // Passing true, for local mode only, uses the same reset variant that handleLocalPhase
        // uses between games.
        this.board.reset(super.gameState.getMode() == 0);
        this.board.setSilent(false);
        this.localScore = 0;
        this.remoteScore = 0;
        this.quitMenuOpen = false;
    }
}
