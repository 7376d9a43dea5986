package c.c.a.a.i;

/**
 * Stand-in for Google Play services' Tasks API (reached through its obfuscated names; Play
 * services cannot run here): runs a success listener on its executor.
 */
public class m<T> implements p<T> {

    final java.util.concurrent.Executor executor;
    final b_2 listener;

    public m(java.util.concurrent.Executor executor, b_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final r<T> task) {
        if (task.exception == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.b(task.result);
                }
            });
        }
    }
}
