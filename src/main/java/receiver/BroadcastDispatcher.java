/*
 * Holds one broadcast receiver that is registered on a context only while it is needed. It counts
 * as needed when keepRegistered is set or when listeners is non-empty, and updateRegistration
 * brings the registration in line with that. dispatch hands an event to every listener, and
 * subclasses supply onReceive.
 */
package receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import common.ContextUtil;
import common.Hub;

public abstract class BroadcastDispatcher
{
    public final Hub hub;
    /**
     * Raw set; every element must be a Listener, because dispatch casts each one.
     */
    protected final Set listeners = new HashSet();
    private final Context context;
    private final IntentFilter filter;
    /**
     * Non-null exactly while registered with the context, which isRegistered reports.
     */
    private HubReceiver receiver = null;
    private volatile boolean keepRegistered = false;
    
    protected BroadcastDispatcher(final Hub theHub, final IntentFilter theFilter, final Context theContext) {
        this.hub = theHub;
        this.filter = theFilter;
        this.context = ContextUtil.resolve(theContext);
    }
    
    // Registers the receiver while there are listeners or it is forced on, unregisters it otherwise
    private final void updateRegistration() {
        // For example, with keepRegistered false and no listeners, an existing receiver is
        // unregistered and cleared.
        if (this.keepRegistered || !this.listeners.isEmpty()) {
            if (this.receiver == null) {
                this.receiver = new HubReceiver(this, null);
                this.context.registerReceiver(this.receiver, this.filter);
            }
        }
        if ((!this.keepRegistered) && (this.listeners.isEmpty()) && this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }
    
    protected abstract void onReceive(final Context context, final Intent intent);
    
    public final synchronized void dispatch(final Object event) {
        // Iterates a copy, so listeners that change the set during onEvent do not disturb this
        // loop.
        final Iterator iterator = new HashSet<Object>(this.listeners).iterator();
        while (iterator.hasNext()) ((Listener)iterator.next()).onEvent(event);
    }
    
    public final synchronized void setKeepRegistered(final boolean theKeepRegistered) {
        this.keepRegistered = theKeepRegistered;
        // Runs under the same lock as dispatch, so registration changes and dispatching do not
        // overlap.
        this.updateRegistration();
    }
    
    public final synchronized boolean isRegistered() {
        return this.receiver != null;
    }
}
