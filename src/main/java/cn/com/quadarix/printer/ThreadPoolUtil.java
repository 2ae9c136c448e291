/*
 * Lazily creates one shared fixed-size executor on first getInstance call and hands submitted
 * tasks to it.
 */
package cn.com.quadarix.printer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private static ThreadPoolUtil instance = null;
    private ExecutorService executor;

    private ThreadPoolUtil() {
        // Five worker threads, so a sixth concurrent task waits in the executor's unbounded queue
        // until one frees.
        executor = Executors.newFixedThreadPool(5);
    }

    public static ThreadPoolUtil getInstance() {
        if (instance == null) {
            instance = new ThreadPoolUtil();
        }
        return instance;
    }

    public void pushRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
}
