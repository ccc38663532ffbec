/*
 * Drives a GameEngine on Robolectric by writing boards straight into it and dropping pieces frame
 * by frame, then checks line detection, the end of a full board, a match score, and the hard
 * computer's search and blocking. The board and drop helpers are shared by every test.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.AudioPlayer;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of a game against the computer, on GameEngine directly. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    /**
     * JUnit makes a new instance per test, so each test starts with a fresh engine.
     */
    private final GameEngine e = new GameEngine(new AudioPlayer(RuntimeEnvironment.getApplication(), new Settings()));

    /** Puts the bottom rows on the board ('.' empty, '1' you, '2' computer; last string is the bottom row). */
    private void board(String... rows) {
        Piece[][] b = new Piece[6][7];
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 7; c++) {
                b[r][c] = new Piece();
                // Given rows fill the bottom: with four strings, board rows 2 to 5 take strings 0
                // to 3, and rows 0 and 1 stay empty.
                int i = r - 6 + rows.length;
                // '.', '1' and '2' map to colourIndex 0, 1 and 2 by their position in ".12".
                b[r][c].colourIndex = i < 0 ? 0 : ".12".indexOf(rows[i].charAt(c));
            }
        }
        e.copyBoard(b);
    }

    /** Drops the current player's piece in col and runs frames until it lands. */
    private int drop(int col) {
        e.setCheckMatches(true);
        assertTrue(e.dropPieceInColumn(col));
        // Frames run while the state stays 2, capped at 200 so a stuck drop ends the loop and its
        // state reaches the assertion.
        for (int i = 0; i < 200 && e.getState() == 2; i++) {
            e.update();
        }
        return e.getState();
    }

    @Test
    public void linesOfFourInAllDirections() {
        // {rows..., dropped column, then the four cells as row * 10 + col}
        String[][] cases = {
            {"1.11...", "1", "50 51 52 53"},
            {"......1", "......1", "......1", "6", "26 36 46 56"},
            {"....1..", "...12..", "...22..", ".1222..", "2", "51 42 33 24"},
            {"...1...", "....1..", ".......", ".....21", "5", "23 34 45 56"},
        };
        for (String[] c : cases) {
            e.reset(false);
            // Each case drops its last two entries, the column and the expected cells, to leave
            // only the rows.
            board(Arrays.copyOf(c, c.length - 2));
            assertEquals(6, drop(c[c.length - 2].charAt(0) - '0'));
            int marked = 0;
            for (int r = 0; r < 6; r++) {
                for (int k = 0; k < 7; k++) {
                    if (e.getGrid()[r][k].inWinningLine) {
                        marked++;
                        // A cell at row 5, column 1 is written "51", so every marked cell must be
                        // in the list, and exactly four are marked.
                        assertTrue(c[c.length - 1].contains("" + r + k));
                    }
                }
            }
            assertEquals(4, marked);
        }
    }

    @Test
    public void fillingPieceCountsItsLineElseClears() {
        // Row 0 with '.' at column 1 becomes 1111211; at column 0 the full board has no line.
        String[] full = {"1211211", "2212122", "2121221", "2122111", "1211122", "1222112"};
        for (int col = 0; col < 2; col++) {
            String[] rows = full.clone();
            // col 1 makes "1.11211" and col 0 ".211211"; only the first completes a line, hence 6
            // versus 7.
            rows[0] = rows[0].substring(0, col) + "." + rows[0].substring(col + 1);
            board(rows);
            assertEquals(col == 1 ? 6 : 7, drop(col));
        }
    }

    @Test
    public void matchEndsAtTarget() {
        e.attachComputer(0, 3);
        e.reset(true);
        // You win, the computer wins, ... : 3 to 2 after five games.
        for (int game = 0; game < 5; game++) {
            // Even games go to the player and odd ones to the computer; switchPlayer runs when the
            // state is not the one for that side.
            int side = game % 2;
            if (e.getState() != 10 + side) {
                e.switchPlayer();
            }
            // An int times 111 joined with a string gives the text of three pieces, so dropping in
            // column 3 makes four.
            board((side + 1) * 111 + "...."); // "111...." or "222...."
            assertEquals(6, drop(3));
            for (int i = 0; i < 300 && e.getState() != 9; i++) {
                e.update();
            }
            e.reset(true);
            // Only the fifth reset, after the third player win, should reach state 12.
            assertEquals(game == 4, e.getState() == 12);
        }
        assertEquals(3, e.getPlayerWins());
        assertEquals(2, e.getOpponentWins());
        assertEquals(1, e.getWinner());
    }

    @Test
    public void hardComputerScoresEachOfTheSevenColumnsOnFiveBatches() {
        AiPlayer ai = new AiPlayer(new AudioPlayer(RuntimeEnvironment.getApplication(), new Settings()));
        ai.setDifficulty(2);
        ai.reset();
        e.reset(false);
        int batches = 0;
        // chooseColumn returns below 0 while it is still working; the loop ends at its first
        // column.
        for (int column = -1; column < 0; ) {
            column = ai.chooseColumn(e.getGrid());
            // counted from the first batch; a batch that scores a column leaves 0 games counted
            batches += batches > 0 || ai.winCount + ai.lossCount > 0 ? 1 : 0;
        }
        assertEquals(7 * 5, batches);
    }

    @Test
    public void hardComputerBlocksYourLine() {
        e.attachComputer(2, 3);
        // Your three with the open cell in column 4, and your three in column 1.
        String[][] boards = {{"..11.12"}, {".1.....", ".1.....", "21.2..."}};
        int[] blocks = {4, 1};
        for (int run = 0; run < 10; run++) {
            e.reset(false);
            board(boards[run % 2]);
            e.switchPlayer();
            // The state must be 11 before the loop, so a second switch corrects a first one that
            // landed on the other side.
            if (e.getState() != 11) {
                e.switchPlayer();
            }
            for (int i = 0; i < 100 && e.getState() == 11; i++) {
                e.update();
            }
            assertEquals(2, e.getState());
            // Ten runs alternate the two boards, and each must put the drop piece's posX at its
            // blocking column times 68.
            assertEquals(blocks[run % 2] * 68, e.getDropPiece().posX);
        }
    }
}
