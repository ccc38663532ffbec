/*
 * Plays short sound effects from the app's assets through one SoundPool of at most four streams,
 * loading each path on its first play. play maps the path to a pool id in ids. A sound that is not
 * decoded yet is put in waiting. The pool's load-complete callback, loadDone, then moves it to
 * loaded and plays it once if it is still waiting. play and loadDone are both synchronized on the
 * player, so the three collections are only touched under that lock.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.game.Settings;

/** Sound effects from assets through a SoundPool, each loaded once; silent while sound is off. */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private final Context context;
    private final Settings settings;
    private final SoundPool pool;
    /**
     * Asset path to SoundPool id. A path whose asset could not be opened maps to 0, so later plays
     * of it never try to load again.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    /**
     * Ids whose load completed with status 0; only these are played directly from play.
     */
    private final Set<Integer> loaded = new HashSet<>();
    /**
     * Ids to play once their load completes. Being a set, several play calls before completion
     * still give a single playback.
     */
    private final Set<Integer> waiting = new HashSet<>();

    public AudioPlayer(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
        // Every finished load, successful or not, is reported to loadDone, and status 0 counts as
        // success.
        pool.setOnLoadCompleteListener((soundPool, id, status) -> loadDone(id, status == 0));
    }

    /** Plays the sound at assetPath now, or as soon as its first load completes. */
    public synchronized void play(String assetPath) {
        if (!settings.isSoundEnabled()) {
            return;
        }
        Integer id = ids.get(assetPath);
        // First request for this path: the load runs asynchronously, so the play is queued for
        // loadDone instead of being issued now.
        if (id == null) {
            id = load(assetPath);
            ids.put(assetPath, id);
            waiting.add(id);
        } else if (loaded.contains(id)) {
            pool.play(id, 1f, 1f, 1, 0, 1f);
        } else {
            waiting.add(id);
        }
    }

    /** The SoundPool id of the asset, or 0 (never loads, so never plays) when it cannot be read. */
    private int load(String assetPath) {
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            return pool.load(fd, 1);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: under Robolectric on Java 17 closing the descriptor fails
            // unless java.io is opened to it (--add-opens java.base/java.io=ALL-UNNAMED).
            Log.w(TAG, "Cannot load " + assetPath, e);
            return 0;
        }
    }

    /**
     * Runs from the load-complete listener. A failed load is only dropped from waiting and never
     * added to loaded, so later plays of that path are queued again without sounding.
     */
    private synchronized void loadDone(int id, boolean ok) {
        if (ok) {
            loaded.add(id);
            if (waiting.remove(id)) {
                pool.play(id, 1f, 1f, 1, 0, 1f);
            }
        } else {
            waiting.remove(id);
        }
    }
}
