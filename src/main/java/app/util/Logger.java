/*
 * Writes debug lines to the Android log under one fixed tag.
 */
package app.util;

import android.util.Log;

/** Debug messages to the Android log. */
public class Logger {
    private static final String TAG = "ConnectFour";

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
