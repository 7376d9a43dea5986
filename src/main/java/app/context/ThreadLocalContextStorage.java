/*
 * Context storage that reads the current context from a per-thread slot and falls back to the root
 * context when that thread has none.
 */
package app.context;

import java.util.logging.Logger;

/**
 * {@link Context.Storage} based on {@link java.lang.ThreadLocal}.
 */
public final class ThreadLocalContextStorage extends Context.Storage {

    public static final Logger LOG = Logger.getLogger(ThreadLocalContextStorage.class.getName());

    public static final ThreadLocal<Context> CURRENT = new ThreadLocal<Context>();

    @Override
    public Context current() {
        Context current = CURRENT.get();
        // A thread that never set CURRENT, or set it to null, gets Context.ROOT, so callers never
        // receive null.
        return current == null ? Context.ROOT : current;
    }
}
