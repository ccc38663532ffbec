/*
 * Single callback taking an untyped event; implementations cast it as needed.
 */
package receiver;

/** Receives the events that a BroadcastDispatcher passes on. */
public interface Listener {
    void onEvent(Object event);
}
