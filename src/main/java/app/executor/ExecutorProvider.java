package app.executor;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the {@link ExecutorFactory} used to create executors.
 */
public class ExecutorProvider
{       
    /**
     * Fallback factory; the active factory starts as this instance.
     */
    private static final ExecutorFactory defaultFactory = new DefaultExecutorFactory();
    /**
     * Volatile so a thread calling getFactory sees the latest reference written by any thread.
     */
    private static volatile ExecutorFactory factory = defaultFactory;
    
    /**
     * Get the current executor factory.
     *
     * @return The executor factory
     */
    public static ExecutorFactory getFactory() {
        return factory;
    }
    
    /**
     * Default factory implementation that creates single-thread pools.
     */
    private static class DefaultExecutorFactory implements ExecutorFactory {
        
        @Override
        @NonNull
        public ExecutorService createExecutor(ThreadFactory factory, PowerMode powerMode) {
            // One thread with an unbounded queue, so tasks run one at a time in submission order.
            // Either power mode gets this same pool.
            return this.createPool(1, factory, powerMode);
        }
        
        /**
         * Core size equals max size, so the pool never grows past threads. The unbounded queue
         * never rejects a task for lack of room.
         */
        @SuppressLint("ThreadPoolCreation")
        @NonNull
        public ExecutorService createPool(int threads, ThreadFactory factory, PowerMode powerMode) {
            // A fixed-size pool with a 60 second keep-alive per thread
            ThreadPoolExecutor tPool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), factory);
            
            // Allow idle core threads to time out
            tPool.allowCoreThreadTimeOut(true);
            
            // Use the unconfigurable variant so that this executor can't be modified later
            return Executors.unconfigurableExecutorService(tPool);
        }
    }

}
