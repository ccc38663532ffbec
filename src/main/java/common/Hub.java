package common;

/** Marks the hub that a BroadcastDispatcher serves; it has no members. */
public interface Hub {
}
