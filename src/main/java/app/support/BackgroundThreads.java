/*
 * Creates named threads for background executors; one static counter numbers every thread this
 * factory makes, whichever executor asks for it.
 */
package app.support;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread factory of the background executors: names its threads "background-1", "background-2", ... */
public final class BackgroundThreads {
    /**
     * incrementAndGet makes the first name end in 1 rather than 0.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    public static final ThreadFactory FACTORY = r -> new Thread(r, "background-" + COUNT.incrementAndGet());

    private BackgroundThreads() {
    }
}
