/*
 * Runs the title flow as a state machine over the dimmed board: main menu, mode choice, difficulty
 * for offline play, round count, then either a direct fade into a match or an online search.
 * update reads taps only for the current state, draw shows the matching view, and advanceState
 * turns the fade-out states into navigate calls. Online play runs searchOpponent on its own
 * thread, which writes state as the connection progresses or fails, while update and draw keep
 * showing the connecting, searching, failed or server-full views. Ranked play without a player id
 * first waits on the sign-in overlay.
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
import network.SocketClient;
import app.ui.BoardPosition;
import app.ui.Button;
import app.ui.ButtonUtil;

public class TitleScreen extends Scene {
    private final Texture logo = textureLoader.load("gfx/title_screen/logo.png", true);
    private final Texture connectingText = textureLoader.load("gfx/title_screen/connecting.png", true);
    private final Texture failedText = textureLoader.load("gfx/title_screen/failed.png", true);
    private final Texture serverFullText = textureLoader.load("gfx/title_screen/server_full.png", true);
    private final Texture searchingText = textureLoader.load("gfx/title_screen/searching_for_opponent.png", true);
    /**
     * Spinner frames drawn in the connecting and searching states.
     */
    private final Texture[] throbberFrames = new Texture[8];
    private final Button playButton;
    private final Button optionsButton;
    private final Button highscoresButton;
    private final Button quitButton;
    private final Button offlineButton;
    private final Button casualButton;
    private final Button rankedButton;
    private final Button firstTo3Button;
    private final Button firstTo5Button;
    private final Button firstTo10Button;
    private final Button easyButton;
    private final Button mediumButton;
    private final Button hardButton;
    private final Button backButton;
    private final Button cancelButton;
    private final Button okButton;
    /**
     * Written by the search thread and by update, and read by draw, hence volatile for visibility
     * across threads. Values: 0 fade-in, 1 main menu, 2 mode choice, 3 difficulty, 4 round count,
     * 5 to 7 fading out after options, highscores or a match choice, 8 connecting, 9 failed, 10
     * server full, 11 searching, 12 waiting for sign-in.
     */
    private volatile int state;
    /**
     * frameCounter and throbberIndex pace and select the spinner frame in states 8 and 11.
     */
    private int frameCounter;
    private int throbberIndex;

    public TitleScreen(final GameContext context, final Display display,
                       final float scaleX, final float scaleY) {
        super(context, display, scaleX, scaleY, true);
        // i from 0 to 7 gives names ending throbber00.png through throbber07.png, because a
        // literal 0 comes before the digit.
        for (int i = 0; i < throbberFrames.length; i++) {
            throbberFrames[i] = textureLoader.load("gfx/title_screen/large_progress_throbber0" + i + ".png", true);
        }
        // Buttons of different menus share spots: play, offline, first-to-3 and easy all sit at
        // 135,250, and cancel and OK share 135,480. update tests only the set for the current
        // state, so each spot means one thing at a time.
        playButton = new Button("gfx/title_screen/play_button.png", context.getTextures());
        playButton.x = 135;
        playButton.y = 250;
        optionsButton = new Button("gfx/title_screen/options_button.png", context.getTextures());
        optionsButton.x = 135;
        optionsButton.y = 350;
        highscoresButton = new Button("gfx/title_screen/highscores_button.png", context.getTextures());
        highscoresButton.x = 135;
        highscoresButton.y = 450;
        quitButton = new Button("gfx/title_screen/quit_button.png", context.getTextures());
        quitButton.x = 135;
        quitButton.y = 650;
        offlineButton = new Button("gfx/title_screen/offline_button.png", context.getTextures());
        offlineButton.x = 135;
        offlineButton.y = 250;
        casualButton = new Button("gfx/title_screen/casual_button.png", context.getTextures());
        casualButton.x = 135;
        casualButton.y = 350;
        rankedButton = new Button("gfx/title_screen/ranked_button.png", context.getTextures());
        rankedButton.x = 135;
        rankedButton.y = 450;
        firstTo3Button = new Button("gfx/title_screen/first_to_3.png", context.getTextures());
        firstTo3Button.x = 135;
        firstTo3Button.y = 250;
        firstTo5Button = new Button("gfx/title_screen/first_to_5.png", context.getTextures());
        firstTo5Button.x = 135;
        firstTo5Button.y = 350;
        firstTo10Button = new Button("gfx/title_screen/first_to_10.png", context.getTextures());
        firstTo10Button.x = 135;
        firstTo10Button.y = 450;
        easyButton = new Button("gfx/title_screen/easy_button.png", context.getTextures());
        easyButton.x = 135;
        easyButton.y = 250;
        mediumButton = new Button("gfx/title_screen/medium_button.png", context.getTextures());
        mediumButton.x = 135;
        mediumButton.y = 350;
        hardButton = new Button("gfx/title_screen/hard_button.png", context.getTextures());
        hardButton.x = 135;
        hardButton.y = 450;
        backButton = new Button("gfx/title_screen/back_button.png", context.getTextures());
        backButton.x = 135;
        backButton.y = 650;
        cancelButton = new Button("gfx/title_screen/cancel_button.png", context.getTextures());
        cancelButton.x = 135;
        cancelButton.y = 480;
        okButton = new Button("gfx/game_screen/ok_button.png", context.getTextures());
        okButton.x = 135;
        okButton.y = 480;
    }

    /**
     * Returns to mode choice straight away. The search thread may still be running; its checks
     * after the connect, the reply and the search leave state 2 alone because they only overwrite
     * states 8 and 11.
     */
    private void cancelSearch() {
        game.getSocketClient().close();
        state = 2;
    }

    /**
     * Acts on the frame the fade finishes: 0 becomes 1, and 5, 6 and 7 leave the screen through
     * navigate(3), navigate(4) and navigate(2).
     */
    private void advanceState() {
        final Background background = gameState.getBackground();
        background.update();
        if (background.isFinished()) {
            switch (state) {
                case 0:
                    state = 1;
                    break;

                case 5:
                    gameState.navigate(3);
                    break;

                case 6:
                    gameState.navigate(4);
                    break;

                case 7:
                    gameState.navigate(2);
                    break;
            }
        }
    }

    /**
     * Runs the online handshake away from the update loop. It reconnects from scratch, sends the
     * request (the ranked mode set by the ranked button also sends the player id), then reads
     * messages until the opponent name arrives. A failure moves state to 9, a reply of 3 moves it
     * to 10, and a match moves it to 7 with a fade-out that advanceState completes.
     */
    private void searchOpponent() {
        new Thread() {
            @Override
            public void run() {
                final SocketClient socket = game.getSocketClient();
                // Closing first drops any earlier connection, such as one left behind by a
                // previous search, before connecting again.
                socket.close();
                socket.connect();
                if (!socket.isConnected()) {
                    // A search cancelled while it connected keeps state 2.
                    if (state == 8) {
                        state = 9;
                    }
                    return;
                }
                final int result = gameState.getMode() == 2 ? socket.sendTwoArgCommand(
                        settings.getPlayerName(), settings.getPlayerId(), gameState.getTarget())
                        : socket.sendSingleIntCommand(settings.getPlayerName(), gameState.getTarget());
                if (!socket.isConnected()) {
                    // A search cancelled while it waited for the reply keeps state 2.
                    if (state == 8) {
                        state = 9;
                    }
                    return;
                }
                // A reply of 3 shows the server-full view, and the socket is closed here because
                // no search follows.
                if (result == 3) {
                    if (state == 8) {
                        state = 10;
                    }
                    socket.close();
                    return;
                }
                if (!socket.isConnected()) {
                    if (state == 8) {
                        state = 9;
                    }
                    return;
                }

                // From here update shows the searching view and still accepts cancel.
                state = 11;
                // Wait for the server to announce the matched opponent
                boolean isClosed = false;
                while (!isClosed && socket.isConnected()) {
                    final String message = socket.receiveMessage();
                    if (message == null) {
                        break;
                    }
                    // Messages are colon-separated with a numeric command first. Command 4 carries
                    // the opponent name in the third field, so "4:x:Name" yields "Name". Lines
                    // with a non-numeric head are skipped. A null message leaves the loop, and the
                    // check below reports the dropped connection.
                    final String[] chunks = message.split(":");
                    try {
                        final int command = Integer.parseInt(chunks[0]);
                        game.getLog().debug("Got back " + message);
                        if (command == 4) {
                            gameState.setOpponentName(chunks[2]);
                            isClosed = true;
                        }
                    } catch (final NumberFormatException ignored) {
                    }
                }
                // A dropped connection during the wait turns the searching view into the failed
                // view; a cancel, which set state 2, is left alone.
                if (!socket.isConnected()) {
                    if (state == 11) {
                        state = 9;
                    }
                    return;
                }

                // Same exit as an offline match: fade out, then state 7 makes advanceState
                // navigate once the fade is done.
                gameState.startFadeOut();
                state = 7;
            }
        }.start();
    }

    /**
     * Called only from the round choice in modes 1 and 2. Casual searches at once. Ranked without
     * a player id shows the sign-in overlay and waits in state 12, where update starts the search
     * once the sign-in reports phase 1.
     */
    private void beginMatchmaking() {
        if (gameState.getMode() == 1) {
            state = 8;
            searchOpponent();
        } else if (settings.getPlayerId() == null) {
            state = 12;
            overlay.showProgress("Signing in...");
            AppHost.handler.sendEmptyMessage(6);
        } else {
            state = 8;
            searchOpponent();
        }
    }

    @Override
    public void update() {
        final TouchEvent touch = game.getInputState().getTouchEvent();
        final BoardPosition tapSelection = new BoardPosition(touch.x, touch.y, touch.pressed);

        if (gameState.isPaused()) {
            return;
        }
        // Unlike on the other two screens, the board ticks here even while the fade runs.
        board.onIdleTick();
        if (!gameState.getBackground().isFinished()) {
            advanceState();
            return;
        }
        // A pending sign-out is handled once: the flag is cleared, the game is paused and message
        // 9 is sent, and the pause check below then skips the rest of this frame.
        if (gameState.isSignedOutPending()) {
            gameState.setSignedOutPending(false);
            gameState.setPaused(true);
            AppHost.handler.sendEmptyMessage(9);
        }

        if (gameState.isPaused()) {
            return;
        }

        // While the overlay is up, only the sign-in wait of state 12 is followed: phase 2 shows
        // the error and returns to the round choice, and phase 1 closes the overlay and starts the
        // search.
        if (overlay.active) {
            overlay.update(tapSelection, gameState.isBackPressed());
            if (state == 12) {
                if (settings.getPhase() == 2) {
                    final int errorCode = settings.getPhaseTicks();
                    // Error code 0 gives only the first sentence; any other code, such as 7, adds
                    // a second line showing it.
                    overlay.showError("Failed to sign in." + ((errorCode != 0) ? ("\n Error code " + errorCode) : ""));
                    state = 4;
                } else if (settings.getPhase() == 1) {
                    overlay.active = false;
                    state = 8;
                    searchOpponent();
                }
            }
            return;
        }
        // The overlay's result is reset to 0 after message 4 is sent, so one result sends one
        // message.
        if ((overlay.getResult() == 1) && (overlay.result == 1)) {
            overlay.result = 0;
            AppHost.handler.sendEmptyMessage(4);
        }

        switch (state) {
            case 1:
                // Play only switches menus; options and highscores fade out through states 5 and
                // 6; back or quit sends message -1.
                if (ButtonUtil.wasTapped(playButton, tapSelection)) {
                    state = 2;
                } else if (ButtonUtil.wasTapped(optionsButton, tapSelection)) {
                    state = 5;
                    gameState.startFadeOut();
                } else if (ButtonUtil.wasTapped(highscoresButton, tapSelection)) {
                    state = 6;
                    gameState.startFadeOut();
                } else if (gameState.isBackPressed() || ButtonUtil.wasTapped(quitButton, tapSelection)) {
                    AppHost.handler.sendEmptyMessage(-1);
                }
                break;

            case 2:
                if (ButtonUtil.wasTapped(offlineButton, tapSelection)) {
                    // Offline play names the opponent at once and goes through the difficulty
                    // menu; casual and ranked skip it.
                    gameState.setOpponentName("CPU");
                    gameState.setMode(0);
                    state = 3;
                } else if (ButtonUtil.wasTapped(casualButton, tapSelection)) {
                    gameState.setMode(1);
                    state = 4;
                } else if (ButtonUtil.wasTapped(rankedButton, tapSelection)) {
                    gameState.setMode(2);
                    state = 4;
                } else if (gameState.isBackPressed() || ButtonUtil.wasTapped(backButton, tapSelection)) {
                    state = 1;
                }
                break;

            case 3:
                if (ButtonUtil.wasTapped(easyButton, tapSelection)) {
                    gameState.setDifficulty(0);
                    state = 4;
                } else if (ButtonUtil.wasTapped(mediumButton, tapSelection)) {
                    gameState.setDifficulty(1);
                    state = 4;
                } else if (ButtonUtil.wasTapped(hardButton, tapSelection)) {
                    gameState.setDifficulty(2);
                    state = 4;
                } else if (gameState.isBackPressed() || ButtonUtil.wasTapped(backButton, tapSelection)) {
                    state = 2;
                }
                break;

            case 4:
                // Each round button stores 3, 5 or 10. Offline then starts the match fade
                // directly, while the online modes go through beginMatchmaking.
                if (ButtonUtil.wasTapped(firstTo3Button, tapSelection)) {
                    gameState.setRounds(3);
                    if (gameState.getMode() == 0) {
                        gameState.startFadeOut();
                        state = 7;
                    } else {
                        beginMatchmaking();
                    }
                } else if (ButtonUtil.wasTapped(firstTo5Button, tapSelection)) {
                    gameState.setRounds(5);
                    if (gameState.getMode() == 0) {
                        gameState.startFadeOut();
                        state = 7;
                    } else {
                        beginMatchmaking();
                    }
                } else if (ButtonUtil.wasTapped(firstTo10Button, tapSelection)) {
                    gameState.setRounds(10);
                    if (gameState.getMode() == 0) {
                        gameState.startFadeOut();
                        state = 7;
                    } else {
                        beginMatchmaking();
                    }
                } else if (gameState.isBackPressed() || ButtonUtil.wasTapped(backButton, tapSelection)) {
                    // Back returns to difficulty in offline play, the only mode that visited it,
                    // and to mode choice otherwise.
                    state = (gameState.getMode() == 0) ? 3 : 2;
                }
                break;

            case 8:
            case 11:
                // The throbber advances once every 5 frames as the counter runs from 4 down to -1.
                // Cancel and back are checked on every frame.
                if (--frameCounter < 0) {
                    if (++throbberIndex >= throbbers.length) {
                        throbberIndex = 0;
                    }
                    frameCounter = 4;
                }
                if (gameState.isBackPressed() || ButtonUtil.wasTapped(cancelButton, tapSelection)) {
                    cancelSearch();
                }
                break;

            case 9:
            case 10:
                // OK or back leaves the failed or server-full view for mode choice, from which a
                // new search can start.
                if (gameState.isBackPressed() || ButtonUtil.wasTapped(okButton, tapSelection)) {
                    state = 2;
                }
                break;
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

        // States 0 and 5 also draw the main menu, so it stays visible while fading in and while
        // fading to options. States without a case, such as 6, 7 and 12, show only the dimmed
        // board.
        switch (state) {
            case 0:
            case 1:
            case 5:
                renderer.draw(logo, 8, 52);
                drawTouchButton(playButton);
                drawTouchButton(optionsButton);
                drawTouchButton(highscoresButton);
                drawTouchButton(quitButton);

                // A full-width text box along the bottom 50 units of the 800-unit layout.
                transform.x = 0;
                transform.y = 750;
                transform.width = 480;
                transform.height = 50;
                batch.drawText(0, 1, "(c) Example Games 2022", 20, transform, 1, 1, 0, null);
                break;

            case 2:
                renderer.draw(logo, 8, 52);
                drawTouchButton(offlineButton);
                drawTouchButton(casualButton);
                drawTouchButton(rankedButton);
                drawTouchButton(backButton);
                break;

            case 3:
                renderer.draw(logo, 8, 52);
                drawTouchButton(easyButton);
                drawTouchButton(mediumButton);
                drawTouchButton(hardButton);
                drawTouchButton(backButton);
                break;

            case 4:
                renderer.draw(logo, 8, 52);
                drawTouchButton(firstTo3Button);
                drawTouchButton(firstTo5Button);
                drawTouchButton(firstTo10Button);
                drawTouchButton(backButton);
                break;

            case 8:
                renderer.draw(connectingText, 73, 300);
                // throbberIndex is advanced in update for as long as a search state lasts.
                renderer.draw(throbberFrames[throbberIndex], 205, 390);
                drawTouchButton(cancelButton);
                break;

            case 9:
                renderer.draw(failedText, 73, 220);
                drawTouchButton(okButton);
                break;

            case 10:
                renderer.draw(serverFullText, 86, 300);
                drawTouchButton(okButton);
                break;

            case 11:
                renderer.draw(searchingText, 44, 215);
                renderer.draw(throbberFrames[throbberIndex], 205, 390);
                drawTouchButton(cancelButton);
                break;
        }
    }

    @Override
    public void enter() {
        // State 0 keeps the main menu inactive until the fade-in ends; music play receives true
        // unless the game is paused.
        gameState.startFadeIn();
        state = 0;
        game.getMusic().play(!gameState.isPaused());
    }
}
