package c.c.a.b.a.a;

/**
 * Stand-in for Google Play's Integrity API client (reached through its obfuscated names; it
 * cannot run here, where there is no Play Store): a token response.
 */
public abstract class d_2 {
}
