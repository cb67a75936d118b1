/*
 * Wraps a PriorityExecutor. enqueue logs each runner and submits it, and clear asks the executor
 * to drop whatever is still queued.
 */
package nl.peldevel.servicetoolapp.bridge;

import timber.log.Timber;

import nl.peldevel.servicetoolapp.service.task.TaskRunner;
import nl.peldevel.servicetoolapp.util.executor.PriorityExecutor;

public class TaskQueue {
    private PriorityExecutor executor;

    public TaskQueue() {
        executor = new PriorityExecutor();
    }

    public void enqueue(final TaskRunner task) {
        Timber.e("Adding task: %s", task);
        executor.submit(task);
    }

    public void clear() {
        executor.clearQueue();
    }

}
