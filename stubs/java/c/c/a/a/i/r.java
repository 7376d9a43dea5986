package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): a task that has finished with a result or an exception.
 */
public class r<T> extends d_2<T> {

    public final q<T> b = new q<>();
    final T result;
    final Exception exception;

    public r(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * Hands the finished task to every listener registered so far.
     */
    public void e() {
        for (p<T> listener = b.next(); listener != null; listener = b.next()) {
            listener.a(this);
        }
    }
}
