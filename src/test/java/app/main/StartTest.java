package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Piece;
import app.screen.Scene;

/** First run, next start, the title menus and the licence check, through AppHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Colour index 0 marks an empty cell, so this counts the placed pieces.
     */
    static int pieces(GameDriver d) {
        int n = 0;
        for (Piece[] column : d.game().getEngine().getGrid()) {
            for (Piece p : column) {
                n += p.colourIndex != 0 ? 1 : 0;
            }
        }
        return n;
    }

    // Runs first: no earlier start's check can close the game here, nor in b (well under 8 s).
    @Test
    public void a_licenceCheckClosesTheGameIn8To30Seconds() throws Exception {
        GameDriver d = new GameDriver();
        long start = System.nanoTime(); // the check's thread started just before, at the end of set-up
        // Keeps drawing frames until the host is finishing, up to the limit.
        assertTrue(d.until(d.host::isFinishing, 2200));
        double seconds = (System.nanoTime() - start) / 1e9;
        // Passes only for a close between 7.9 and 31 seconds, a small margin around the 8 to 30
        // seconds the test name gives.
        assertTrue(seconds + " s", seconds >= 7.9 && seconds <= 31);
    }

    @Test
    public void b_titleMenusBackOutAndQuitCloses() throws Exception {
        GameDriver d = GameDriver.title("");
        // Each tap at the same point goes one level deeper (states 2, 3, 4). Back and the tap at y
        // 690 each step out one level, and that tap in state 1 finishes the host.
        d.tap(240, 290);
        assertEquals(2, d.state());
        d.tap(240, 290);
        assertEquals(3, d.state());
        d.tap(240, 290);
        assertEquals(4, d.state());
        d.back();
        assertEquals(3, d.state());
        d.tap(240, 690);
        assertEquals(2, d.state());
        d.back();
        assertEquals(1, d.state());
        d.tap(240, 690);
        assertTrue(d.host.isFinishing());
        d.close();
        // A fresh start on the title, where back alone finishes the host.
        GameDriver next = GameDriver.title("");
        next.back();
        assertTrue(next.host.isFinishing());
    }

    @Test
    public void c_firstRunTutorialThenTitleWithDemoBoardOnNextStart() throws Exception {
        GameDriver d = new GameDriver();
        assertEquals("HelpScreen", d.sceneName());
        assertTrue(d.until(() -> d.game().getGameState().getBackground().isFinished(), 30));
        // Each tap at the centre advances the help by one step, and state follows the step from 1
        // to 6; the seventh tap leaves for the title.
        for (int step = 1; step <= 6; step++) {
            d.tap(240, 400);
            assertEquals(step, d.state());
        }
        Scene help = (Scene) d.scene();
        d.tap(240, 400);
        assertTrue(d.until(() -> d.sceneName().equals("TitleScreen"), 40));
        help.enter(); // as the renderer enters it for screen 5: the help starts again at step 0
        assertEquals(0, GameDriver.field(help, "currentStep"));
        d.close();
        GameDriver next = new GameDriver();
        assertEquals("TitleScreen", next.sceneName());
        // The next start skips the help and opens on an empty board, which then fills with at
        // least two pieces.
        assertEquals(0, pieces(next));
        assertTrue(next.until(() -> pieces(next) >= 2, 300));
    }
}
