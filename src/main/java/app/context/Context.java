package app.context;

/**
 * A context carried by the current thread; Storage says which one is current.
 */
public class Context {

    /**
     * The shared base context; a Storage implementation decides which context is current for a
     * thread.
     */
    public static final Context ROOT = new Context();

    public abstract static class Storage {
        public abstract Context current();
    }
}
