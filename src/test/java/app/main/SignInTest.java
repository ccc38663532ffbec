package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.game.GameEngine;
import app.game.Piece;
import app.ui.Dialog;
import server.StandInServer;

/** Sign-in and sign-out from Options, a ranked match that signs in first, a sign-out seen on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SignInTest {
    /**
     * Serves as the added account's name, the player id the settings must hold after sign-in, and
     * the key looked up in the server's scores map.
     */
    private static final String ID = "player@example.com";

    static {
        // A static initializer runs at class load, so these properties are set before any test
        // builds a GameDriver.
        System.setProperty("game.server.host", "127.0.0.1");
        System.setProperty("game.server.url", "http://127.0.0.1:8094/");
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /** The next start, on the title menu. */
    private static GameDriver open() {
        GameDriver d = new GameDriver();
        // Fails the test unless state 1 is reached within the limit.
        assertTrue(d.until(() -> d.state() == 1, 60));
        return d;
    }

    /** A start on the title menu with the device's account (if asked) and extra settings. */
    private static GameDriver start(boolean account, String extra) throws Exception {
        if (account) {
            // The account must exist before the title opens; passing false leaves the device with
            // no account, so the sign-in fails.
            shadowOf(accounts()).addAccount(new Account(ID, "com.google"));
        }
        return GameDriver.title(extra);
    }

    /** Options, then its sign-in (or sign-out) button. */
    private static Dialog tapSignIn(GameDriver d) {
        // The first tap opens Options. Waiting for OptionsScreen in state 1 makes the second tap
        // at the same point land on the sign-in button rather than on the title.
        d.tap(240, 390);
        assertTrue(d.until(() -> d.sceneName().equals("OptionsScreen") && d.state() == 1, 60));
        d.tap(240, 390);
        return d.game().getDialog();
    }

    @Test
    public void signInIsKeptAfterRestartAndSignOutSignsOut() throws Exception {
        GameDriver d = start(true, "");
        Dialog overlay = tapSignIn(d);
        assertTrue(overlay.active);
        assertEquals("Signing in...", GameDriver.field(overlay, "text"));
        assertTrue(d.until(() -> !overlay.active, 3));
        assertEquals(ID, d.game().getSettings().getPlayerId());
        d.close();

        // A second start after close still holds the id, so the sign-in was kept in the saved
        // settings.
        GameDriver next = open();
        assertEquals(ID, next.game().getSettings().getPlayerId());
        // With an id present, the same button signs out.
        Dialog out = tapSignIn(next);
        assertTrue(next.until(() -> !out.active, 3));
        assertNull(next.game().getSettings().getPlayerId());
    }

    @Test
    public void signInWithoutAccountShowsErrorCodeUntilOk() throws Exception {
        GameDriver d = start(false, "");
        Dialog overlay = tapSignIn(d);
        // One frame lets the failed sign-in write its text; the overlay then stays active until
        // the tap at y 460.
        d.frame();
        assertEquals("Failed to sign in.\n Error code 4", GameDriver.field(overlay, "text"));
        assertTrue(overlay.active);
        d.tap(240, 460);
        assertFalse(overlay.active);
        assertNull(d.game().getSettings().getPlayerId());
    }

    /** The player's column: the bottom cell best placed for an open three, else the rightmost with room. */
    private static int column(Piece[][] g) {
        // Tries columns centre first (3, 2, 4, 1, 5, 0, 6) and scores each free bottom cell over
        // every four-cell window of row 5 that contains it. Colour 2 counts 9, so any window
        // holding it reaches at least 9 and scores 0; otherwise a window adds (mine + 1)^3.
        // Example: own pieces at columns 3 and 4, k = 2: windows 0-3, 1-4 and 2-5 give 8 + 27 + 27
        // = 62. Because the comparison is a strict >, a tie keeps the more central column.
        int c = -1;
        int best = 0;
        for (int k : new int[] {3, 2, 4, 1, 5, 0, 6}) {
            int score = 0;
            for (int o = Math.max(0, k - 3); o <= Math.min(k, 3) && g[5][k].colourIndex == 0; o++) {
                int mine = 0;
                for (int t = o; t < o + 4; t++) {
                    mine += g[5][t].colourIndex == 2 ? 9 : g[5][t].colourIndex;
                }
                score += mine < 4 ? (mine + 1) * (mine + 1) * (mine + 1) : 0;
            }
            if (score > best) {
                best = score;
                c = k;
            }
        }
        // Runs only when no candidate scored, either because every bottom cell is taken or because
        // every window holds colour 2. It then picks the rightmost column whose top cell is empty.
        for (int k = 6; c < 0; k--) {
            c = g[0][k].colourIndex == 0 ? k : -1;
        }
        return c;
    }

    @Test
    public void rankedMatchSignsInFirstAndEachWinScores() throws Exception {
        // Port 8094 is the one named in game.server.url above.
        StandInServer server = new StandInServer(8093, 8094);
        server.start();
        try {
            for (int i = 0; i < 50; i++) {
                // Gives ten ids ("id0" to "id9") five points each, and ID one point, so after a
                // few wins the player ranks below all ten.
                server.addPoint("id" + i / 5, "Top" + i / 5);
            }
            server.addPoint(ID, "player");
            GameDriver d = start(true, "");
            // These three taps from the title lead to state 12. The player id is checked once
            // GameScreen shows, so the sign-in happened before the match.
            d.tap(240, 290);
            d.tap(240, 490);
            d.tap(240, 290);
            assertEquals(12, d.state());
            assertTrue(d.until(() -> d.sceneName().equals("GameScreen"), 300));
            assertEquals(ID, d.game().getSettings().getPlayerId());

            Object screen = d.scene();
            GameEngine board = d.game().getEngine();
            // Drops only in screen state 2 with engine state 1. x = column * 68 + 34 is the centre
            // of a 68-pixel column; the press and release are separated by a frame. The loop is
            // bounded so a stuck match fails instead of hanging.
            for (int i = 0; i < 5500 && d.state() != 9; i++) {
                if (d.state() == 2 && board.getState() == 1) {
                    int x = column(board.getGrid()) * 68 + 34;
                    d.touch(x, 400, true);
                    d.frame();
                    d.touch(x, 400, false);
                }
                d.frame();
            }
            assertEquals(9, d.state());
            Object score = ((Map<?, ?>) GameDriver.field(server, "scores")).get(ID);
            // The server started ID at 1 point and adds one per win, so its points equal 1 +
            // localScore.
            assertEquals(1 + (int) GameDriver.field(screen, "localScore"), GameDriver.field(score, "points"));

            d.tap(240, 540);
            assertTrue(d.until(() -> d.sceneName().equals("TitleScreen") && d.state() == 1, 120));
            d.tap(240, 490);
            // the rank line (below the tenth) is drawn once the loader thread sets localRank
            assertTrue(d.until(() -> d.sceneName().equals("HighscoresScreen")
                    && (int) GameDriver.field(d.scene(), "localRank") == 11, 300));
        } finally {
            server.stop();
        }
    }

    @Test
    public void signOutSeenOnResumeIsHandledOnTitle() throws Exception {
        // The extra settings XML starts the game already holding ID. Removing every account and
        // cycling pause and resume makes the game see a sign-out.
        GameDriver d = start(true, "<player_id>" + ID + "</player_id>");
        shadowOf(accounts()).removeAllAccounts();
        d.controller.pause().resume();
        app.game.GameState state = d.game().getGameState();
        assertTrue(state.isSignedOutPending());
        // Only a drawn frame acts on the pending sign-out, by posting message 9 to
        // AppHost.handler. Idling the main looper delivers it, which clears the id and both flags.
        d.renderer.onDrawFrame(d.gl);
        assertTrue(AppHost.handler.hasMessages(9));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(d.game().getSettings().getPlayerId());
        assertFalse(state.isPaused() || state.isSignedOutPending());
    }
}
