package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): a task.
 */
public abstract class d_2<T> {
}
