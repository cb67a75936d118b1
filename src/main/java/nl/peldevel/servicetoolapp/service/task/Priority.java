/*
 * Task priority levels whose int value TaskRunner reports as its priority.
 */
package nl.peldevel.servicetoolapp.service.task;

public enum Priority {

    LOW(0),
    HIGH(10);

    int value;

    Priority(int value) {
        this.value = value;
    }

}
