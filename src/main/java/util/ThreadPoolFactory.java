/*
 * Holds one eagerly created cached thread pool that runs tasks in the background, starting threads
 * as needed and reusing idle ones.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolFactory {
    private ExecutorService threadPool;
    private static ThreadPoolFactory ourInstance = new ThreadPoolFactory();

    public static ThreadPoolFactory getInstance() {
        return ourInstance;
    }

    private ThreadPoolFactory() {
        threadPool = Executors.newCachedThreadPool();

    }

    public  void execute(Runnable runnable){
        threadPool.submit(runnable);
    }
}
