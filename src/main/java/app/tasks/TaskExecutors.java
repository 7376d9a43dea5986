package app.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide executor for background tasks.
 */
public class TaskExecutors {

    public static final TaskExecutors instance = new TaskExecutors();

    /**
     * A single thread, so submitted tasks run one at a time in submission order.
     */
    public final ExecutorService executorService = Executors.newSingleThreadExecutor();
}
