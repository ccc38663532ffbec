/*
 * Checks both executor suppliers: every get() gives a new ExecutorService, and its tasks run on
 * the same thread each time. Those threads carry the supplier's name prefix.
 * ExecutorRegistry.shutdownAll() shuts down both executors, so each must have been registered.
 */
package app.support;

import static org.junit.Assert.*;

import app.tasks.ExecutorRegistry;
import app.tasks.Factory;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExecutorSuppliersTest {
    /**
     * Reports the thread that ran the task, so the test can compare which thread ran each task.
     */
    private static final Callable<String> NAME = () -> Thread.currentThread().getName();

    /** Two executors from the supplier: distinct, one thread each, registered; returns a thread name. */
    private static String check(Factory supplier) throws Exception {
        ExecutorService a = (ExecutorService) supplier.get();
        ExecutorService b = (ExecutorService) supplier.get();
        String name = a.submit(NAME).get();
        // Two tasks on a run on the same thread, and b's task runs on another thread.
        assertEquals(name, a.submit(NAME).get());
        assertNotEquals(name, b.submit(NAME).get());
        ExecutorRegistry.shutdownAll();
        assertTrue(a.isShutdown() && b.isShutdown());
        return name;
    }

    @Test
    public void eachSupplierHandsOutNewRegisteredExecutorsOnItsOwnThreads() throws Exception {
        assertTrue(check(new BackgroundExecutorSupplier()).startsWith("background-"));
        assertTrue(check(new WorkerExecutorSupplier()).startsWith("worker-"));
    }
}
