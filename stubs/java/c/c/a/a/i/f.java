package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): the main-thread executor.
 */
public class f {

    public static final java.util.concurrent.Executor a = new java.util.concurrent.Executor() {
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
}
