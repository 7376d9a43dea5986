package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): a listener registered on a task.
 */
public interface p<T> {

    void a(r<T> task);
}
