// Stand-in for the platform's thread service: a real (growing, daemon) pool; each task runs under the caller's RequestContext,
// set in the worker thread and restored after, with an empty ThreadCache.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public final class ThreadService {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadService-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ThreadService() {
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return submit(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext rc) {
        RUNNING.incrementAndGet();
        return POOL.submit(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(rc);
            ThreadCache.clear();
            try {
                return task.call();
            } finally {
                ThreadCache.clear();
                RequestContext.set(before);
                RUNNING.decrementAndGet();
            }
        });
    }

    // Stand-in internal, for the host: waits (at most the given time) until no submitted task is running.
    public static void awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    public static void execute(Runnable task, TaskType type) {
        execute(task, type, RequestContext.get());
    }

    public static void execute(Runnable task, TaskType type, RequestContext rc) {
        submit(() -> {
            task.run();
            return null;
        }, type, rc);
    }
}
