/*
 * Builds and starts a new HttpRequestTask on each call, copies its timeouts and progress flag into
 * it, and keeps it in task; results reach listener.
 */
package net.rentarex;

import android.content.Context;

public class RequestLauncher {
    public HttpRequestTask task = null;
    public ResultListener listener;
    public Context context;
    public int connectTimeout = 0;
    public int readTimeout = 0;
    public boolean showProgress = false;

    public RequestLauncher(Context context) {
        this.context = context;
        // The context must implement ResultListener, or this cast throws ClassCastException.
        this.listener = (ResultListener) context;
    }

    public void startRequest(String requestBody, String url, int requestType) {
        try {
            task = new HttpRequestTask(this.context, this);
            task.url = url;
            task.showProgress = showProgress;
            task.connectTimeout = this.connectTimeout;
            task.readTimeout = this.readTimeout;
            task.requestBody = requestBody;
            task.requestType = requestType;

            task.execute();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }
}
