/*
 * Runs submitted tasks one at a time on a single worker thread. It takes the highest-priority
 * waiting task first and, among equal priorities, the earliest submitted. newTaskFor wraps each
 * task in a PriorityFutureTask that carries its priority and a sequence number, and the queue
 * orders these wrappers through PriorityComparator.
 */
package nl.peldevel.servicetoolapp.util.executor;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityExecutor extends ThreadPoolExecutor {

        public PriorityExecutor() {
                // Core size 0 with maximum 1 and an unbounded queue means one worker is started
                // when needed and never more; 1000 is only the initial capacity.
                super(0, 1, Long.MAX_VALUE, TimeUnit.DAYS, new PriorityBlockingQueue<Runnable>( 1000, new PriorityComparator()) );
        }

        public void clearQueue() {
                // Drops waiting tasks without cancelling them; the task already running continues.
                getQueue().clear();
        }
 
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                if( callable instanceof Prioritized ) {
                        return(new PriorityFutureTask<T>( ((Prioritized)callable).getPriority(), callable));
                }
                // Tasks that do not implement Prioritized get priority 0.
                return(new PriorityFutureTask<T>( 0, callable));
        }
 
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                if( runnable instanceof Prioritized ) {
                        return(new PriorityFutureTask<T>( ((Prioritized)runnable).getPriority(), runnable, value));
                }
                return(new PriorityFutureTask<T>( 0, runnable, value));
        }
 
        private static final class PriorityFutureTask<T> extends FutureTask<T> implements Comparable<PriorityFutureTask<T>> {
 
                /**
                 * Static, so sequence numbers are shared by all executors and increase in creation
                 * order.
                 */
                static final AtomicLong counter = new AtomicLong(0);
                final long sequence;
                private final int priority;
 
                public PriorityFutureTask(int priority, Callable<T> callable) {
                        super(callable);
                        sequence = counter.getAndIncrement();
                        this.priority=priority;
                }
 
                public PriorityFutureTask(int priority, Runnable runnable, T result) {
                        super(runnable, result);
                        sequence = counter.getAndIncrement();
                        this.priority=priority;
                }
 
                // higher priority first; equal priorities in submission order
                public int compareTo(PriorityFutureTask<T> other) {
                        // Example: this priority 5 and other 1 give y = -4, so -1 puts this first;
                        // distinct tasks never compare as 0.
                        long y = other.priority - priority;
                        if (y == 0) {
                                return sequence < other.sequence ? -1 : 1;
                        } else {
                                return 0 <= y ? 1 : -1;
                        }
                }
        }
 
        private static class PriorityComparator implements Comparator<Runnable> {
                @Override
                public int compare(Runnable leftRunnable, Runnable rightRunnable) {
                        // The cast requires every queued Runnable to be a PriorityFutureTask, so
                        // tasks must enter through submit or invokeAll; execute hands the raw
                        // Runnable to the queue.
                        return ((PriorityFutureTask)leftRunnable).compareTo((PriorityFutureTask)rightRunnable);
                }
        }
}
