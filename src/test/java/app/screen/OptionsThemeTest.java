/*
 * Drives the Options and Theme screens from the title and checks the Settings they change,
 * including a save-and-load round trip through the settings XML. open() taps 40 pixels below the
 * given y and waits until the named scene is ready in state 1. slots() lists the four colour slots
 * in the order the assertions compare them.
 */
package app.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Settings;
import app.main.GameDriver;
import app.util.XmlReader;

/** The options and theme screens as GameRenderer joins them, and the settings XML. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class OptionsThemeTest {

    /** From the title menu to Options (or from Options to Theme), ready for taps. */
    static GameDriver open(GameDriver d, String scene, int buttonY) {
        assertTrue(d.until(() -> d.state() == 1, 60));
        d.tap(240, buttonY + 40);
        assertTrue(d.until(() -> d.sceneName().equals(scene) && d.state() == 1, 60));
        return d;
    }

    static int[] slots(Settings s) {
        // The order is player, opponent, board, UI.
        return new int[] {s.getPlayerColour(), s.getOpponentColour(), s.getBoardColour(), s.getUiColour()};
    }

    @Test
    public void soundButtonSwitchesSoundAndARestartKeepsIt() throws Exception {
        GameDriver d = open(GameDriver.title(""), "OptionsScreen", 350);
        d.tap(240, 290);
        assertFalse(d.game().getSettings().isSoundEnabled());
        d.close();
        GameDriver next = open(new GameDriver(), "OptionsScreen", 350);
        assertFalse(next.game().getSettings().isSoundEnabled());
        next.tap(240, 290);
        assertTrue(next.game().getSettings().isSoundEnabled());
    }

    @Test
    public void themeCyclingSkipsTakenColoursApplyKeepsAndBackRestores() throws Exception {
        GameDriver d = open(open(GameDriver.title(""), "OptionsScreen", 350), "ThemeScreen", 450);
        Settings s = d.game().getSettings();
        // Each tap on the right arrow at y 187 moves the player colour on. The values go 1, 2, 3,
        // then 5, because 4 is held by the opponent slot.
        for (int expected : new int[] {1, 2, 3, 5}) {
            d.tap(410, 187);
            assertArrayEquals(new int[] {expected, 4, 12, 7}, slots(s));
        }
        // The tap at x 360 leaves and keeps the new colours.
        d.tap(360, 690);
        assertTrue(d.until(() -> d.sceneName().equals("OptionsScreen"), 40));
        assertArrayEquals(new int[] {5, 4, 12, 7}, slots(s));
        open(d, "ThemeScreen", 450);
        // Starting from 5, 4, 12, 7, a left step moves the player to 3, skipping the opponent's 4.
        // The opponent then goes left to 2, skipping the player's new 3. The board goes right to
        // 13 and the UI left to 6.
        d.tap(70, 187);
        d.tap(70, 287);
        d.tap(410, 387);
        d.tap(70, 487);
        assertArrayEquals(new int[] {3, 2, 13, 6}, slots(s));
        // The tap at x 120 leaves and restores the colours as they stood on entering.
        d.tap(120, 690);
        assertTrue(d.until(() -> d.sceneName().equals("OptionsScreen"), 40));
        assertArrayEquals(new int[] {5, 4, 12, 7}, slots(s));
    }

    @Test
    public void settingsXmlRoundTripEscapesTheIdAndKeepsColoursAndSound() throws Exception {
        Settings s = new Settings();
        // The id and name contain &, < and >, so the XML must escape them for the parse to give
        // them back unchanged.
        s.setPlayerId("a&b<c>");
        s.setPlayerName("Ann & <Bo>");
        s.setSoundEnabled(false);
        s.setFirstRun(false);
        s.setPlayerColour(9);
        s.setOpponentColour(2);
        s.setBoardColour(16);
        s.setUiColour(1);
        Settings t = new Settings();
        t.loadFrom(XmlReader.parse(s.toXml()).getDocumentElement());
        assertEquals("a&b<c>", t.getPlayerId());
        assertEquals("Ann & <Bo>", t.getPlayerName());
        assertFalse(t.isSoundEnabled() || t.isFirstRun());
        assertArrayEquals(new int[] {9, 2, 16, 1}, slots(t));
        assertEquals(2, t.getStartUps());
        assertEquals(1, t.getPhase());
    }
}
