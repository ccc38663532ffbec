/*
 * Tests when BroadcastDispatcher registers its receiver and how HubReceiver hands a broadcast on.
 * Events forwards the "v" extra of "test.EVENT" broadcasts to one listener, which collects them in
 * got. Broadcasts arrive on Robolectric's main looper, so send idles the looper before it returns.
 */
package receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import common.Hub;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDispatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();
    private final Events events = new Events();

    /** Passes each broadcast's "v" extra to the listeners. */
    class Events extends BroadcastDispatcher {
        Events() {
            super(new Hub() { }, new IntentFilter("test.EVENT"), context);
            // Adding to listeners directly does not register the receiver, so events starts out
            // unregistered.
            listeners.add((Listener) got::add);
        }

        @Override
        protected void onReceive(Context c, Intent intent) {
            dispatch(intent.getStringExtra("v"));
        }
    }

    private void send(String v) {
        context.sendBroadcast(new Intent("test.EVENT").putExtra("v", v));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredWhileListenersThenUnregisteredWhenNeitherHolds() {
        assertFalse(events.isRegistered());
        events.setKeepRegistered(false); // the only call that re-checks registration
        assertTrue(events.isRegistered());
        // This one is delivered while the receiver is registered; "b" is sent after unregistering
        // and never arrives, so got holds only "a".
        send("a");
        events.listeners.clear();
        events.setKeepRegistered(false);
        assertFalse(events.isRegistered());
        send("b");
        assertEquals(List.of("a"), got);
    }

    @Test
    public void keptRegisteredWithoutListeners() {
        events.listeners.clear();
        // Keeping the receiver registered holds it even with no listeners, and switching that off
        // then unregisters it.
        events.setKeepRegistered(true);
        assertTrue(events.isRegistered());
        events.setKeepRegistered(false);
        assertFalse(events.isRegistered());
    }

    @Test
    public void receiverWithHandlerDeliversOnItsLooper() {
        // onReceive is called directly, so the intent needs no action; with a Handler it only
        // posts the delivery, which runs once the main looper is idled.
        new HubReceiver(events, new Handler(Looper.getMainLooper())).onReceive(context, new Intent().putExtra("v", "c"));
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("c"), got);
    }
}
