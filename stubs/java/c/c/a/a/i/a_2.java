package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): the failure listener.
 */
public interface a_2 {

    void a(Exception e);
}
