/*
 * Plays casual online matches through the title and match screens against StandInServer on ports
 * 8093 and 8094. A fresh server and driver are made for each test and the server is stopped after
 * it. Some tests stop it early, or replace it with their own sockets, to reach the full, failed,
 * lost and cancelled cases. search() taps from either the title or the mode choice through to a
 * search.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameEngine;
import app.game.Piece;
import app.main.GameDriver;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.StandInServer;

/** Casual online play through the title and match screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OnlineTest {
    private final StandInServer server = new StandInServer(8093, 8094);
    private GameDriver d;

    @Before
    public void start() throws Exception {
        System.setProperty("game.server.host", "127.0.0.1");
        System.setProperty("game.server.url", "http://127.0.0.1:8094/");
        server.start();
        d = GameDriver.title("");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** From the title menu or the mode choice: (Play,) Casual, First to 3. */
    private void search() {
        // Accepts either state 1 or state 2, and taps Play only from the title.
        assertTrue(d.until(() -> d.state() == 1 || d.state() == 2, 60));
        if (d.state() == 1) {
            d.tap(240, 290);
        }
        d.tap(240, 390);
        d.tap(240, 290);
    }

    @Test
    public void casualMatchPlaysToTheResult() throws Exception {
        synchronized (server) {
            // the stand-in cannot take the match while the test holds it: the search stays connecting
            search();
            // The always-false condition just lets frames pass before the state is read.
            d.until(() -> false, 10);
            assertEquals(8, d.state());
            d.tap(240, 520); // Cancel while connecting: mode choice, not "failed"
            d.until(() -> false, 10);
            assertEquals(2, d.state());
            search();
            d.until(() -> false, 10);
            assertEquals(8, d.state());
        }
        // Once the lock is released, the held search goes on to a match.
        assertTrue(d.until(() -> d.sceneName().equals("GameScreen") && d.state() == 11, 200));
        assertEquals("Opponent", d.game().getGameState().getOpponentName());
        GameEngine board = d.game().getEngine();
        Piece[][] grid = board.getGrid();
        Object screen = d.scene();
        // deadlineMillis is set by reflection 5900 ms ahead. One frame later the countdown shows
        // "5", the whole seconds left.
        Field deadline = GameScreen.class.getDeclaredField("deadlineMillis");
        deadline.setAccessible(true);
        // These flags collect, over the whole loop, whether each sign of the opponent's side was
        // ever seen.
        boolean theirTurn = false, flashed = false, theirPiece = false;
        for (int n = 0; n < 5000 && d.state() != 9; n++) {
            theirTurn |= d.state() == 3;
            flashed |= board.getState() == 6;
            theirPiece |= Arrays.stream(grid).flatMap(Arrays::stream).anyMatch(p -> p.colourIndex == 2);
            if (d.state() == 2 && board.getState() == 1) {
                deadline.setLong(screen, System.currentTimeMillis() + 5900);
                d.frame();
                assertEquals("5", GameDriver.field(screen, "countdownText"));
                // leftmost column with room: the server's player wins in about 20 turns
                int c = 0, row = 5;
                // Finds the first column whose top cell is free, then that column's lowest empty
                // row, so the landing cell can be checked after the tap.
                while (grid[0][c].colourIndex != 0) {
                    c++;
                }
                while (grid[row][c].colourIndex != 0) {
                    row--;
                }
                d.tap(c * 68 + 34, 400);
                assertTrue(d.until(() -> board.getState() != 2, 200));
                assertEquals(1, grid[row][c].colourIndex);
            }
            d.frame();
        }
        assertTrue(theirTurn && flashed && theirPiece);
        assertEquals(9, d.state());
        assertEquals(3, Math.max((int) GameDriver.field(screen, "localScore"), (int) GameDriver.field(screen, "remoteScore")));
        d.tap(240, 540);
        assertTrue(d.until(() -> d.sceneName().equals("TitleScreen"), 60));
    }

    @Test
    public void searchReportsServerFullThenFailureWithoutServer() throws Exception {
        // This other client connects first, sends its request and waits for one byte back, and it
        // keeps its connection open while the search runs. The search then ends in state 10.
        try (Socket other = new Socket("127.0.0.1", 8093)) {
            other.getOutputStream().write("1:x:0:3".getBytes());
            other.getInputStream().read();
            search();
            assertTrue(d.until(() -> d.state() == 10, 100));
            d.tap(240, 520);
            assertEquals(2, d.state());
        }
        // With nothing listening on the port, the same search ends in state 9.
        server.stop();
        search();
        assertTrue(d.until(() -> d.state() == 9, 100));
    }

    @Test
    public void serverStoppingMidMatchLosesTheConnection() {
        search();
        assertTrue(d.until(() -> d.state() == 2 || d.state() == 3, 300));
        // Stopping the server mid-match leads to state 5, and the tap at y 540 returns to the
        // title.
        server.stop();
        assertTrue(d.until(() -> d.state() == 5, 100));
        d.tap(240, 540);
        assertTrue(d.until(() -> d.sceneName().equals("TitleScreen"), 60));
    }

    @Test
    public void searchCancelsOnTheFirstTapAtEveryThrobberPhaseAndFailsWhenDropped() throws Exception {
        server.stop();
        // A copy-on-write list, because the accept thread adds sockets while the test thread later
        // loops over them.
        List<Socket> held = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket(8093, 5, InetAddress.getLoopbackAddress())) {
            // accepts each search, answers "accepted" and never finds an opponent
            new Thread(() -> {
                try {
                    while (true) {
                        // Closing the ServerSocket at the end of the try block makes accept throw,
                        // which ends this thread.
                        Socket s = silent.accept();
                        held.add(s);
                        s.getOutputStream().write("0@".getBytes());
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            // For each phase from 0 to 4, waits for frameCounter to equal that phase, then taps
            // cancel once. It checks that a single tap returns to state 2.
            for (int phase = 0; phase < 5; phase++) {
                search();
                assertTrue(d.until(() -> d.state() == 11, 100));
                int p = phase;
                d.until(() -> (int) GameDriver.field(d.scene(), "frameCounter") == p, 10);
                d.tap(240, 520);
                assertEquals(2, d.state());
            }
            search();
            assertTrue(d.until(() -> d.state() == 11, 100));
            // Closing every held socket drops the search's connection, which ends in state 9.
            for (Socket s : held) {
                s.close();
            }
            assertTrue(d.until(() -> d.state() == 9, 100));
        }
    }
}
