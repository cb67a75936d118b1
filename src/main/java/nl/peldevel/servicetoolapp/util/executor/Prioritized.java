/*
 * Lets a task supply its own priority to PriorityExecutor; higher priorities run first.
 */
package nl.peldevel.servicetoolapp.util.executor;

public interface Prioritized {
    int getPriority();
}
