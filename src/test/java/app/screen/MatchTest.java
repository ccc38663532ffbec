/*
 * Plays matches against the computer through GameDriver, reading the GameEngine grid and private
 * screen fields to steer and check them. start() taps through the menus from the title, reusing
 * one driver across calls within a test. It then seeds RandomUtil's shared Random by reflection so
 * that a run repeats. pick() waits for yourTurn, meaning screen state 2 with engine state 10, and
 * picks a column; drop() drags onto that column.
 */
package app.screen;

import static app.main.GameDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameEngine;
import app.main.GameDriver;
import app.util.RandomUtil;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A match against the computer through the screens, as GameRenderer joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MatchTest {
    private GameDriver d;
    private GameEngine e;

    /** From the title (opened on the first call): Play, Offline, Easy, First to 3; RandomUtil seeded so a run repeats. */
    private void start() throws Exception {
        if (d == null) {
            d = GameDriver.title("");
            e = d.game().getEngine();
        }
        // Each tap at the same point is made only once the state has reached s, from 1 to 4.
        for (int s = 1; s < 5; s++) {
            final int state = s;
            assertTrue(d.until(() -> d.state() == state, 100));
            d.tap(240, 290);
        }
        // The seed is set after the menu taps but before GameScreen is awaited.
        Field f = RandomUtil.class.getDeclaredField("RANDOM");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(6);
        assertTrue(d.until(() -> d.sceneName().equals("GameScreen") && d.state() > 0, 100));
    }

    private boolean yourTurn() {
        return d.state() == 2 && e.getState() == 10;
    }

    /** Drags from another column to col and lifts the finger there. */
    private void drop(int col) {
        // Presses on the next column ((col + 1) % 7, so 6 wraps to 0) and then moves. The cursor
        // must follow the drag before the release counts.
        d.touch((col + 1) % 7 * 68 + 34, 400, true);
        d.frame();
        d.touch(col * 68 + 34, 400, true);
        d.frame();
        assertEquals(col, e.getCursor().x);
        d.touch(col * 68 + 34, 400, false);
        d.frame();
    }

    /** The lowest empty row of col, -1 when full. */
    private int free(int col) {
        // Row 5 is the bottom, so a higher result means a lower free cell.
        int r = 5;
        while (r >= 0 && e.getGrid()[r][col].colourIndex != 0) {
            r--;
        }
        return r;
    }

    /** Your move: the column whose free cell is lowest, the centre first. */
    private int pick() {
        assertTrue(d.until(this::yourTurn, 300));
        // Keeps the column with the lowest free cell, and a tie keeps the earlier one in the order
        // 3, 2, 4, 1, 5, 0, 6. Example: if column 3's free row is 4 and column 2's is 5, it picks
        // 2. A full column gives -1 and never wins.
        int col = 3;
        for (int c : new int[] {2, 4, 1, 5, 0, 6}) {
            col = free(c) > free(col) ? c : col;
        }
        return col;
    }

    private boolean quitMenu() {
        return (boolean) field(d.scene(), "quitMenuOpen");
    }

    private void backToTitle() {
        assertTrue(d.until(() -> d.sceneName().equals("TitleScreen"), 40));
        assertEquals(1, e.getState());
        assertEquals(true, field(e, "silent"));
    }

    @Test
    public void matchAgainstComputer() throws Exception {
        start();
        Map<?, ?> sounds = (Map<?, ?>) field(d.game().getAudio(), "ids");
        String coin = "sound/257766__sample-author-one__coin-drop.mp3";
        int col = pick();
        drop(col);
        // Once the engine leaves state 2, the piece has landed in the bottom row with colour 1.
        assertTrue(d.until(() -> e.getState() != 2, 100));
        assertEquals(1, e.getGrid()[5][col].colourIndex);
        // The coin sound's path must be among the audio ids.
        assertTrue(sounds.containsKey(coin) && !e.getDropPiece().falling);
        assertTrue(d.until(() -> e.getDropPiece().colourIndex == 2, 200));
        // Bounded: about 2300 frames with this seed.
        for (int i = 0; i < 5000 && d.state() != 9; i++) {
            if (yourTurn()) {
                drop(pick());
            }
            d.frame();
        }
        int you = (int) field(d.scene(), "localScore");
        int computer = (int) field(d.scene(), "remoteScore");
        assertEquals(3, Math.max(you, computer));
        assertEquals(12, e.getState());
        // you is 3 only when you won, so you / 3 gives winner 1 for you and 0 otherwise.
        assertEquals(you / 3, e.getWinner());
        d.tap(240, 540);
        backToTitle();
    }

    @Test
    public void quitMenuAndBackOnResult() throws Exception {
        start();
        // The first back opens the quit menu and the second closes it. The tap at y 635 also
        // closes it, and the tap at y 515 returns to the title.
        d.back();
        assertTrue(quitMenu());
        d.back();
        assertFalse(quitMenu());
        d.back();
        d.tap(240, 635);
        assertFalse(quitMenu());
        d.back();
        d.tap(240, 515);
        backToTitle();
        // A match to one win that your next piece wins; back confirms the result overlay.
        start();
        e.attachComputer(0, 1);
        pick();
        for (int c = 0; c < 42; c++) {
            // Clears the board row by row (row c / 7, column c % 7). c > 38 is true only for 39 to
            // 41, which places colour 1 in row 5 at columns 4, 5 and 6, so the drop in column 3
            // makes four in a row.
            e.getGrid()[c / 7][c % 7].colourIndex = c > 38 ? 1 : 0;
        }
        drop(3);
        assertTrue(d.until(() -> d.state() == 9, 300));
        d.back();
        backToTitle();
    }
}
