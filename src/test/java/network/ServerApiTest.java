/*
 * Runs ServerApi's calls against a StandInServer on loopback ports 8093 (game) and 8094 (HTTP).
 * Each test starts the server, points "game.server.url" at its HTTP port and builds a new
 * ServerApi. Afterwards the server is stopped so the next test can bind the same ports again.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.game.OscillatingValue;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;

/** ServerApi's four calls against the stand-in highscore service. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    /**
     * JUnit makes a new instance for every test, so every test starts with a server that holds no
     * accounts or scores.
     */
    private final StandInServer server = new StandInServer(8093, 8094);
    private ServerApi api;

    @Before
    public void start() throws Exception {
        server.start();
        // ServerApi reads the URL once, when its class loads, so every test uses port 8094.
        System.setProperty("game.server.url", "http://127.0.0.1:" + server.getHttpPort() + "/");
        api = new ServerApi();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signUpRefusesATakenName() throws Exception {
        api.signUp("Ann", "ann@example.com", "pw");
        assertThrows(ServerException.class, () -> api.signUp("Ann", "other@example.com", "pw"));
    }

    @Test
    public void highscoresHoldOnlyTheEntriesHeldAndPositionsRankThem() throws Exception {
        // Ann gets 1 point and Bob 2, so Bob ranks first and Ann second, and an id with no points
        // gives position 0.
        server.addPoint("id1", "Ann");
        server.addPoint("id2", "Bob");
        server.addPoint("id2", "Bob");
        OscillatingValue[] scores = api.getHighScores();
        assertEquals(2, scores.length);
        assertEquals("Bob", scores[0].label);
        assertEquals("2", scores[0].unit);
        assertEquals(2, api.getPosition("id1"));
        assertEquals(0, api.getPosition("unknown"));
    }

    @Test
    public void onlineCountsConnectedPlayers() throws Exception {
        try (Socket player = new Socket("127.0.0.1", 8093)) {
            player.getOutputStream().write("1:Ann:0:3".getBytes());
            // Waits for the server's first reply, so the connection is surely accepted and counted
            // before the online count is asked for.
            player.getInputStream().read();
            assertEquals(1, api.getOnlineCount("Ann"));
        }
    }
}
