package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): the listeners waiting on a task.
 */
public class q<T> {

    final java.util.ArrayDeque<p<T>> listeners = new java.util.ArrayDeque<>();

    public synchronized void a(p<T> listener) {
        listeners.add(listener);
    }

    synchronized p<T> next() {
        return listeners.poll();
    }
}
