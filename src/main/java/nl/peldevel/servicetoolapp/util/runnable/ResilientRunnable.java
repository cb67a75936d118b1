/*
 * Runnable base whose run calls execute and catches any Throwable, printing a note and the stack
 * trace, so run never throws.
 */
package nl.peldevel.servicetoolapp.util.runnable;

public abstract class ResilientRunnable implements Runnable {
    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            System.out.println("Throwable occured during execute");
            e.printStackTrace();
        }
    }

    public abstract void execute();
}
