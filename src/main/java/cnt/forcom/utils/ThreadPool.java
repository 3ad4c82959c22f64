package cnt.forcom.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Пул потоков.
 * 
 */
public class ThreadPool 
{    
    /** Размер пула. */
    private static final int POOL_SIZE       = 64;
    /** Максимальный размер пула. */
    private static final int MAX_POOL_SIZE   = 256;
    /** Время жизни свободного потока. */
    private static final long KEEP_ALIVE_TIME = 60L;
    /** Очередь. */
    private static final ArrayBlockingQueue<Runnable> queue = 
            new ArrayBlockingQueue<Runnable>(POOL_SIZE);
    /** Пул. */
    private static final ThreadPoolExecutor pool = 
            new ThreadPoolExecutor(POOL_SIZE, MAX_POOL_SIZE , 
                KEEP_ALIVE_TIME, TimeUnit.SECONDS, queue,
                new ThreadPoolExecutor.CallerRunsPolicy());  
    
    /** Выполнить. */
    public static void execute(Runnable r) {
        // Up to 64 tasks run on core threads, then up to 64 more are queued. Extra threads up to
        // 256 start only when the queue is full. Past that, the task runs on the caller's thread.
        pool.execute(r);
    }
}
