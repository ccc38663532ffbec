/*
 * Forwards each broadcast to its BroadcastDispatcher, either directly on the receiving thread or
 * posted to a Handler.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/** Hands each broadcast to its dispatcher, on the given Handler's thread or else at once. */
public final class HubReceiver extends BroadcastReceiver {
    private final BroadcastDispatcher dispatcher;
    private final Handler handler;

    public HubReceiver(BroadcastDispatcher dispatcher, Handler handler) {
        this.dispatcher = dispatcher;
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (handler == null) {
            dispatcher.onReceive(context, intent);
        } else {
            // Posting makes onReceive return before dispatch; the dispatcher then runs later on
            // the Handler's thread with the captured context and intent.
            handler.post(() -> dispatcher.onReceive(context, intent));
        }
    }
}
