package c.c.a.b.a.a;

/**
 * Stand-in for Google Play's Integrity API client (reached through its obfuscated names; it
 * cannot run here, where there is no Play Store): the provider of the integrity manager.
 */
public class b {

    public Object a() {
        return new a_2();
    }
}
