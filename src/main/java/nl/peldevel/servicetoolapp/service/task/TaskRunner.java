package nl.peldevel.servicetoolapp.service.task;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;
import nl.peldevel.servicetoolapp.protocol.util.StlException;
import nl.peldevel.servicetoolapp.bridge.ConnectionState;
import nl.peldevel.servicetoolapp.bridge.Notifier;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.util.executor.Prioritized;

/**
 * This is the main runner class that runs a task and takes care of some basic cases.
 */
public class TaskRunner implements Runnable, Prioritized {

    private final Task task;
    private final ConnectionState state;
    private final ServiceToolApi connection;
    private final Notifier listener;

    /**
     * Create a new runner for the task.
     * @param task to run.
     * @param state to check if the task is allowed in the current state.
     * @param connection to send the task too.
     */
    public TaskRunner(Task task, ConnectionState state, ServiceToolApi connection) {
        this(task, state, connection, null);
    }

    /**
     * Create a new runner for the task.
     * @param task to run.
     * @param state to check if the task is allowed in the current state.
     * @param connection to send the task too.
     * @param listener to notify of the task that is currently running.
     */
    public TaskRunner(Task task, ConnectionState state, ServiceToolApi connection, Notifier listener) {
        this.task = task;
        this.state = state;
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public int getPriority() {
        // Exposes the task's numeric priority: LOW gives 0, HIGH gives 10.
        return this.task.getPriority().value;
    }

    @Override
    public void run() {
        try {
            // A task whose allowed states exclude the current one is only logged and dropped here;
            // it is not requeued or retried.
            if (this.state.isAllowedIn(this.task)) {
                if (this.listener != null) {
                    // While the task runs, the notifier can abort the connection; the hook is
                    // removed again once execute returns normally.
                    this.listener.setListener(this.connection::abort);
                }
                this.task.execute(this.connection);
                if (this.listener != null) {
                    this.listener.clearListener();
                }
            } else {
                Timber.w("Task was not allowed in state(%s): %s", this.state.getState(), this.task);
            }
        } catch (StlException e) {
            Timber.e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(1);
        } catch (Throwable e) {
            Timber.e(e);
        }
    }

    @Override
    public String toString() {
        return this.task.toString();
    }

}
