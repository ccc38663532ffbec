/*
 * Plays one music track at a time from the app's assets with a MediaPlayer, and releases the
 * previous player before each new one is made. current holds the path of the track that is
 * playing, so the menu track can keep going when it is asked for again. player and current are
 * both null when nothing plays.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import app.game.Settings;

/** Music from assets through a MediaPlayer: game tracks 0-4 and the menu track; silent while sound is off. */
public class MusicPlayer {
    private static final String TAG = "MusicPlayer";
    private static final String MENU = "music/menu.mp3";
    private final Context context;
    private final Settings settings;
    /**
     * Assigned only after a track has started; null after stop or after a failed start.
     */
    private MediaPlayer player;
    private String current;

    public MusicPlayer(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /** Plays music/game{track}.mp3 from its start. */
    public void play(int track, boolean loop) {
        start("music/game" + track + ".mp3", loop);
    }

    /** Plays the menu track, from its start when restart is true, else only if it is not already playing. */
    public void play(boolean restart) {
        // Returning here keeps the menu music running, without a restart, when a screen asks for
        // it again.
        if (!restart && player != null && MENU.equals(current)) {
            return;
        }
        start(MENU, true);
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
            current = null;
        }
    }

    private void start(String path, boolean loop) {
        // With sound off nothing changes, so a track that is already playing keeps playing.
        if (!settings.isSoundEnabled()) {
            return;
        }
        // The old player is released before the new asset is opened, so a failed start leaves
        // silence rather than the old track.
        stop();
        MediaPlayer next = new MediaPlayer();
        try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
            next.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            next.setLooping(loop);
            next.prepare();
            next.start();
            // player and current are set only once start succeeded. On failure next is released
            // and both stay null from stop().
            player = next;
            current = path;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot play " + path, e);
            next.release();
        }
    }
}
