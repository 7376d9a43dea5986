package app.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Work run off the main thread: runTask runs doInBackground on the calling thread, then hands
 * the result to onPostExecute, or the failure to onError, on the main thread.
 */
public class BackgroundTask {

    public Object doInBackground(Object input) {
        return null;
    }

    public void onPostExecute(Object result) {
    }

    public void onError(Exception e) {
    }

    /**
     * doInBackground runs on the caller's thread, so calling this on the main thread blocks that
     * thread.
     */
    public void runTask(Object input) {
        // Both the result and the error are posted to the main looper, so onPostExecute and
        // onError may touch views.
        Handler mainThread = new Handler(Looper.getMainLooper());
        try {
            final Object result = doInBackground(input);
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        } catch (final Exception e) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    onError(e);
                }
            });
        }
    }
}
