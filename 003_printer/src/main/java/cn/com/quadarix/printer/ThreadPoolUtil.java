/*
 * Runs submitted tasks on one shared pool of worker threads, which is created on the first
 * getInstance call and reused afterwards.
 */
package cn.com.quadarix.printer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private ExecutorService mExecutorService;
    private static ThreadPoolUtil sThreadPoolUtil;

    private ThreadPoolUtil() {
        // At most five tasks run at once, and further tasks wait in the queue until a thread is
        // free.
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    public static ThreadPoolUtil getInstance() {
        if (sThreadPoolUtil == null)
            sThreadPoolUtil = new ThreadPoolUtil();

        return sThreadPoolUtil;
    }

    public void pushRunnable(Runnable runnable) {
        mExecutorService.execute(runnable);
    }
}
