package c.c.a.b.a.a;

/**
 * Stand-in for Google Play's Integrity API client (reached through its obfuscated names; it
 * cannot run here, where there is no Play Store): the integrity manager factory.
 */
public class g {

    public final b d = new b();

    public g(android.content.Context context) {
    }
}
