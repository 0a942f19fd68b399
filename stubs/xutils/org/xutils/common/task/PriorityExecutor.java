// Stand-in for the xUtils library (org.xutils): a thread pool running tasks in submission order (fifo) or
// newest first.
package org.xutils.common.task;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityExecutor implements Executor {
    private static final AtomicLong SEQ = new AtomicLong();
    private static final ThreadFactory THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xTID#" + SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    };

    private final ThreadPoolExecutor pool;

    public PriorityExecutor(final boolean fifo) {
        pool = new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(16, new Comparator<Runnable>() {
                    @Override
                    public int compare(Runnable a, Runnable b) {
                        // Tasks are ordered by submission sequence alone; the xUtils executor
                        // first compares each task's Priority, which these tasks do not have.
                        int c = Long.compare(((Item) a).seq, ((Item) b).seq);
                        return fifo ? c : -c;
                    }
                }), THREADS);
        pool.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(new Item(runnable));
    }

    private static class Item implements Runnable {
        final long seq = SEQ.incrementAndGet();
        final Runnable runnable;

        Item(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }
    }
}
