package c.c.a.b.a.a;

/**
 * Stand-in for Google Play's Integrity API client (reached through its obfuscated names; it
 * cannot run here, where there is no Play Store): the integrity manager. As on a device without the Play Store, every token
 * request fails with PLAY_STORE_NOT_FOUND (-2).
 */
public class a_2 {

    public c.c.a.a.i.d_2<d_2> a(e request) {
        return new c.c.a.a.i.r<d_2>(null, new Exception("-2: Integrity API error (-2): The Play Store app is not installed."));
    }
}
