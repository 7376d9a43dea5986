package c.c.a.b.a.a;

/**
 * Stand-in for Google Play's Integrity API client (reached through its obfuscated names; it
 * cannot run here, where there is no Play Store): a token response with its token.
 */
public class f extends d_2 {

    public final Object a;

    public f(Object token) {
        this.a = token;
    }
}
