package c.c.a.b.a.a;

/**
 * Stand-in for Google Play's Integrity API client (reached through its obfuscated names; it
 * cannot run here, where there is no Play Store): a token request.
 */
public class e {

    public final String nonce;
    public final Long cloudProjectNumber;

    public e(String nonce, Long cloudProjectNumber) {
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
    }
}
