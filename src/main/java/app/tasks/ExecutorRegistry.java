/*
 * Collects executors in one shared list so that a single shutdownAll call can stop all of them.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Keeps the executors handed to it so that they can be shut down together. */
public final class ExecutorRegistry {
    private static final List<ExecutorService> EXECUTORS = Collections.synchronizedList(new ArrayList<>());

    private ExecutorRegistry() {
    }

    public static void register(ExecutorService executor) {
        EXECUTORS.add(executor);
    }

    /** Shuts down every registered executor and forgets them. */
    public static void shutdownAll() {
        // A synchronizedList must be locked by hand while iterated; holding the lock also makes a
        // concurrent register wait until the list is cleared.
        synchronized (EXECUTORS) {
            for (ExecutorService executor : EXECUTORS) {
                // shutdown only refuses new tasks and does not wait for running ones to finish.
                executor.shutdown();
            }
            EXECUTORS.clear();
        }
    }
}
