package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): the success listener.
 */
public interface b_2 {

    void b(Object result);
}
