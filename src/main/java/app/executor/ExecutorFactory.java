package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Factory interface for creating executors.
 */
public interface ExecutorFactory {
    
    /**
     * Create an executor backed by the given thread factory.
     *
     * @param factory Thread factory to use for the executor
     * @param powerMode Power mode requested for the executor
     * @return The new executor service
     */
    ExecutorService createExecutor(ThreadFactory factory, PowerMode powerMode);
}
