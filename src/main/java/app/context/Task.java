/*
 * Runnable whose run method does nothing when it is executed.
 */
package app.context;

public class Task implements Runnable {

    @Override
    public void run() {
    }
}
