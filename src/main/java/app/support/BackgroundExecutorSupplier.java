/*
 * Supplies a new single-thread executor on every get call, registering it with ExecutorRegistry
 * before returning it.
 */
package app.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tasks.ExecutorRegistry;
import app.tasks.Factory;

/*
 * Creates a single-thread executor and registers it.
 */
public final class BackgroundExecutorSupplier implements Factory
{
    @Override
    public final Object get(){
        // Tasks submitted here run one at a time, in order, on a thread made by
        // BackgroundThreads.FACTORY.
        ExecutorService tmp = Executors.newSingleThreadExecutor(BackgroundThreads.FACTORY);
        ExecutorRegistry.register(tmp);
        return tmp;
    }
}
