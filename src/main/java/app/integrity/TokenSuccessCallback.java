package app.integrity;

import app.tasks.BackgroundTask;
import app.tasks.TaskExecutors;
import c.c.a.a.i.b_2;
import c.c.a.b.a.a.f;

import java.util.concurrent.ExecutorService;

public class TokenSuccessCallback implements b_2 {

    public final PlayIntegrityChecker checker;

    public TokenSuccessCallback(PlayIntegrityChecker checker) {
        this.checker = checker;
    }

    @Override
    public void b(Object o) {
        Object token = ((f) o).a;

        // decode the token on the shared background executor
        BackgroundTask task = checker.new TokenDecodeTask();
        ExecutorService executor = TaskExecutors.instance.executorService;
        executor.execute(() -> task.runTask(token));
    }
}
