/*
 * Handles a successful integrity-token request by passing the token to a new TokenDecodeTask on
 * the shared executor. This keeps the network decode off the listener's thread.
 */
package app.integrity;

import app.tasks.BackgroundTask;
import app.tasks.TaskExecutors;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.util.concurrent.ExecutorService;

public class TokenSuccessCallback implements OnSuccessListener<IntegrityTokenResponse> {

    public final PlayIntegrityChecker checker;

    public TokenSuccessCallback(PlayIntegrityChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onSuccess(IntegrityTokenResponse response) {
        String token = response.token();

        // decode the token on the shared background executor
        BackgroundTask task = checker.new TokenDecodeTask();
        ExecutorService executor = TaskExecutors.instance.executorService;
        // Each success creates a fresh task, so its hasError flag starts false. runTask receives
        // the token as its argument.
        executor.execute(() -> task.runTask(token));
    }
}
