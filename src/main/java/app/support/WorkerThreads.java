/*
 * Creates numbered worker threads; this counter is separate from the background one, so both
 * sequences start at 1.
 */
package app.support;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread factory of the worker executors: names its threads "worker-1", "worker-2", ... */
public final class WorkerThreads {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public static final ThreadFactory FACTORY = r -> new Thread(r, "worker-" + COUNT.incrementAndGet());

    private WorkerThreads() {
    }
}
