/*
 * Opens the highscores screen from the title and reads its private fields through GameDriver.field
 * to check loading against StandInServer. open() gives each test a fresh driver on the title. A
 * test starts the server only when it should answer, and close() stops it after every test, so the
 * failure test first finds no service.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.OscillatingValue;
import app.main.GameDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.StandInServer;

/** The highscores screen against the stand-in highscore service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class HighscoresTest {
    /**
     * Port 8094 is the one set as game.server.url in open().
     */
    private final StandInServer server = new StandInServer(8093, 8094);
    private GameDriver d;

    @Before
    public void open() throws Exception {
        System.setProperty("game.server.url", "http://127.0.0.1:8094/");
        d = GameDriver.title("");
    }

    @After
    public void close() {
        server.stop();
    }

    /** Waits for the fade-in and the fetch to end; the scores shown, or null after a failure. */
    private OscillatingValue[] loaded() {
        // Waits for three things together: the screen showing, its loading flag cleared, and the
        // background fade finished.
        assertTrue(d.until(() -> d.sceneName().equals("HighscoresScreen") && !(boolean) GameDriver.field(d.scene(), "loading")
                && d.game().getGameState().getBackground().isFinished(), 200));
        // Returns null whenever loadSucceeded is false, so the caller can tell a failed fetch from
        // an empty list.
        return (boolean) GameDriver.field(d.scene(), "loadSucceeded") ? (OscillatingValue[]) GameDriver.field(d.scene(), "highscores") : null;
    }

    private void openHighscores() {
        assertTrue(d.until(() -> d.state() == 1, 60));
        d.tap(240, 490);
    }

    @Test
    public void listsTheHeldScoresScrollsLongNamesAndGoesBack() throws Exception {
        server.start();
        server.addPoint("a", "Ann");
        server.addPoint("b", "Bartholomew Longname");
        // Two points for "b" place it above "a"; unit holds each entry's point count as text.
        server.addPoint("b", "Bartholomew Longname");
        openHighscores();
        OscillatingValue[] scores = loaded();
        assertEquals(2, scores.length);
        assertEquals("Bartholomew Longname", scores[0].label);
        assertEquals("2", scores[0].unit);
        assertEquals("Ann", scores[1].label);
        assertEquals("1", scores[1].unit);
        // The condition is always false, so this just runs frames to the limit. In that time the
        // long name starts oscillating below 50, and the short one stays inactive at 50.
        d.until(() -> false, 90);
        assertTrue(scores[0].active);
        assertTrue(scores[0].value < 50);
        assertFalse(scores[1].active);
        assertEquals(50, scores[1].value);
        d.tap(240, 692);
        assertTrue(d.until(() -> d.sceneName().equals("TitleScreen"), 60));
    }

    @Test
    public void failedFetchOffersRetryThatLoadsOnceTheServiceIsUp() throws Exception {
        openHighscores();
        assertNull(loaded());
        server.start();
        server.addPoint("a", "Ann");
        // The tap at y 607 retries, and this time the fetch succeeds because the server has
        // started.
        d.tap(240, 607);
        assertEquals(1, loaded().length);
    }
}
