/*
 * Manual harness that starts a local server, points the game at it through system properties, then
 * plays a set number of frames, injecting taps or back at fixed intervals. It logs the scene and
 * board state whenever they change, keeps a settings file across runs by copying it in and out,
 * and prints the final board and score.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.game.GameEngine;
import app.game.Piece;
import server.StandInServer;

/**
 * Starts the game on Robolectric with the stand-in servers and plays the GL thread's part.
 * Run: mvn test -Dtest=GameLauncher [-Dframes=300] [-Dgap=30] [-Dtaps="x,y;back;..."]
 * [-Daccount=none|name@host] [-Dsettings=path]. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GameLauncher {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(8093, 8094);
        server.start();
        System.setProperty("game.server.host", "127.0.0.1");
        // The properties are set before the driver is built so the game reads this host and port
        // at start.
        System.setProperty("game.server.url", "http://127.0.0.1:" + server.getHttpPort() + "/");
        try {
            play();
        } finally {
            server.stop();
        }
    }

    private void play() throws Exception {
        int frames = Integer.getInteger("frames", 300);
        int gap = Integer.getInteger("gap", 30);
        String tapList = System.getProperty("taps", "").trim();
        // An empty list gives no taps rather than one empty entry.
        String[] taps = tapList.isEmpty() ? new String[0] : tapList.split(";");
        String account = System.getProperty("account", "player@example.com");
        String settingsPath = System.getProperty("settings", "");

        Application app = RuntimeEnvironment.getApplication();
        if (!account.equals("none")) {
            // Skipped for "none", so the game starts with no account on the device.
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        }
        File stored = settingsPath.isEmpty() ? null : new File(settingsPath);
        File local = new File(app.getFilesDir(), "settings.xml");
        if (stored != null && stored.exists()) {
            // Copied in before the driver starts so the game loads it; a missing file leaves
            // whatever settings.xml is already there.
            Files.copy(stored.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        GameDriver driver = new GameDriver();
        String last = "";
        int nextTap = 0;
        for (int frame = 1; frame <= frames; frame++) {
            // With gap 30 and 300 frames, taps land on frames 30, 60 and so on, at most ten; a tap
            // runs two frames and back one, so the counter lags behind the frames rendered.
            if (frame % gap == 0 && nextTap < taps.length) {
                String tap = taps[nextTap++].trim();
                System.out.println("frame " + frame + " tap " + tap);
                if (tap.equals("back")) {
                    driver.back();
                } else {
                    String[] xy = tap.split(",");
                    driver.tap(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
                }
            } else {
                driver.frame();
            }
            GameEngine board = driver.game().getEngine();
            String now = "scene " + driver.sceneName() + " state " + driver.state() + " board " + board.getState();
            // Only changes are printed, keeping the log to transitions.
            if (!now.equals(last)) {
                System.out.println("frame " + frame + " " + now);
                last = now;
            }
            // Stops early once the activity is finishing.
            if (driver.host.isFinishing()) {
                System.out.println("finished");
                break;
            }
        }

        driver.close();
        if (stored != null) {
            // Copied back after close, which saves the settings, so the next run starts from them.
            Files.copy(local.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        GameEngine board = driver.game().getEngine();
        for (Piece[] row : board.getGrid()) {
            StringBuilder line = new StringBuilder();
            for (Piece piece : row) {
                // Math.abs prints a negative colourIndex without its sign, one digit per cell for
                // indices 0 to 9.
                line.append(Math.abs(piece.colourIndex));
            }
            System.out.println(line);
        }
        System.out.println("score " + board.getPlayerWins() + " " + board.getOpponentWins());
    }
}
