/*
 * Streams a URL into filePath on a background thread and hands a status code to a
 * DownloadCallback. Mode 0 runs silently and returns 17 on success or 16 on failure. Any other
 * mode shows a progress dialog, whose button can move the download into a custom notification, and
 * returns 18 or 19. Either mode returns 9 when there is no network. onPostExecute passes the code
 * to the listener. notifyResult, called by DownloadService, finishes the notification with an
 * install action on success or a failure label otherwise.
 */
package com.telvero.register.device.utilis;

import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import app.ui.PrefsStore;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;

import com.telvero.register.device.activity.RDActivity;
import com.telvero.registered.device.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class DownloadFile extends AsyncTask<Void, Integer, Integer> {
    public HttpURLConnection connection;
    public DownloadCallback listener;
    public Context context;
    /**
     * Static and shared by every task. In a non-zero mode it must hold a context that can show a
     * dialog before the task executes, because onPreExecute builds the dialog on it.
     */
    public static Context appContext;
    public String url;
    public PrefsStore preferences;

    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public RemoteViews remoteViews;
    public String filePath;
    /**
     * Zero means silent; any other value enables the dialog, progress publishing and the 18/19
     * result codes.
     */
    public int mode = 0;
    /**
     * Static, so it is shared across tasks and reset at the start of each download.
     */
    public static int progress;
    /**
     * Read by DownloadService to avoid executing a task that is already running.
     */
    public boolean isRunning = false;

    public ProgressDialog progressDialog;

    public DownloadFile(Context context, DownloadCallback listener, String filePath, String url, int mode) {

        this.context = context;
        this.listener = listener;
        this.filePath = filePath;
        this.url = url;
        this.mode = mode;
        preferences = new PrefsStore(context);
    }

    public final void disconnect() {
        try {
            if (connection != null)
                connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a 30 s connect timeout and a 120 s read timeout. It always returns true and signals
     * failure only by throwing, which doInBackground turns into 16 or 19.
     */
    public final boolean connect() throws IOException {
        URL url = new URL(this.url);
        connection = (HttpURLConnection) url.openConnection();

        if (connection instanceof HttpsURLConnection) {
            connection = (HttpsURLConnection) url.openConnection();
        }
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);

        return true;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // The dialog cannot be cancelled; only its positive button closes it.
        if (mode != 0) {
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setMessage(appContext.getString(R.string.notification_title));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.run_background), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {

                    // Dismissing the dialog leaves the download running. From here on, progress
                    // goes to this notification, which starts as indeterminate at 0% with the
                    // result layout hidden.
                    progressDialog.dismiss();

                    // Building Notification
                    remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
                    remoteViews.setTextViewText(R.id.status_text, context.getString(R.string.notification_title));
                    remoteViews.setTextViewText(R.id.start_progress, "0%");
                    remoteViews.setTextViewText(R.id.end_progress, "100%");
                    remoteViews.setViewVisibility(R.id.layout2, View.GONE);
                    remoteViews.setProgressBar(R.id.pb, 100, 0, true);

                    notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setSmallIcon(R.drawable.ic_file_download);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setContent(remoteViews);

                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Issue the notification.
                    notificationManager.notify(0, notificationBuilder.build());
                    // Status 22 is sent at the moment the dialog gives way to the notification.
                    DallaVanHelper.sendStatusCode(22, context);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            isRunning = true;
            int result = 0;
            // With no network the task returns 9 without touching the target file.
            if (!DallaVanHelper.isNetworkConnected(context)) {
                result = 9;
            } else {
                connect();
                int lenghtOfFile = -1;
                // Any earlier file at filePath is deleted before the response is read, so it is
                // gone even if the download then fails.
                DallaVanHelper.deleteFile(new File(filePath));

                // Input stream to read file
                InputStream input;

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                lenghtOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());

                // Output stream to write file
                OutputStream output = new FileOutputStream(filePath);

                long total = 0;
                byte data[] = new byte[8192];
                int count = 0;
                // previousProgress starts at -1, so the first chunk's percentage is published even
                // when it is 0.
                progress = 0;
                int previousProgress = 0 - 1;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    // After this onProgressUpdate will be called

                    // gives the download percentage
                    if (lenghtOfFile > 0) {
                        // For example, 250,000 bytes read of 1,000,000 gives 25,000,000 /
                        // 1,000,000 = 25. total is a long, so the multiplication does not overflow
                        // int on large files. If the length is unknown (-1) or 0, progress stays
                        // at 0.
                        progress = (int) ((total * 100) / lenghtOfFile);
                    }

                    if (mode != 0) {
                        // publishProgress fires only when the whole percentage changes, so the UI
                        // gets at most one update per value from 0 to 100.
                        if (previousProgress != progress)
                            publishProgress(progress);
                    }

                    previousProgress = progress;

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // The success code depends only on mode: 17 for silent, 18 otherwise.
                if (mode == 0)
                    result = 17;
                else
                    result = 18;
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, whether during connect, read or write, yields 16 or 19 depending on
            // mode.
            if (mode == 0)
                return 16;
            else
                return 19;
        } finally {
            // disconnect also runs on the no-network path, where connection may still be null;
            // disconnect checks for that.
            disconnect();
        }
    }


    /**
     * Does nothing unless the user moved the download to the background, because only that path
     * creates notificationBuilder.
     */
    public void notifyResult(boolean result) {
        if (notificationBuilder == null)
            return;

        if (result) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(DallaVanHelper.buildApkPath())), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Parent activities of RDActivity come first, the install intent last
            ArrayList<Intent> intentList = new ArrayList<>();
            ComponentName component = new ComponentName(context, RDActivity.class);
            int insertAt = intentList.size();
            try {
                // Walks RDActivity's declared parent chain, inserting each parent at the front, so
                // the topmost ancestor comes first. If RDActivity's parent is A and A's parent is
                // B, the list becomes B, A, then the install intent; RDActivity itself is not
                // added.
                for (Intent parent = NavUtils.getParentActivityIntent(context, component); parent != null;
                     parent = NavUtils.getParentActivityIntent(context, parent.getComponent())) {
                    intentList.add(insertAt, parent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            intentList.add(intent);
            if (intentList.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intents = intentList.toArray(new Intent[intentList.size()]);
            // The first intent starts a new task over the home screen and clears any existing task
            // for it.
            intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // FLAG_UPDATE_CURRENT lets a later result replace the extras of an earlier
            // PendingIntent with request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, intents, PendingIntent.FLAG_UPDATE_CURRENT, null);

            notificationBuilder.setContentIntent(pendingIntent);
            //Save in preferences if downloaded successfully
            preferences.editor.putString("SOFTWARE_UPDATE", DallaVanConfig.rdVersion);
            preferences.editor.commit();
        } else {
            // A failed or corrupt download clears SOFTWARE_UPDATE and relabels the notification
            // title.
            preferences.editor.putString("SOFTWARE_UPDATE", null);
            preferences.editor.commit();
            remoteViews.setTextViewText(R.id.title, "RD Service APK download failed");
        }


        // Both outcomes swap layout1 for layout2 and reissue notification id 0, replacing the
        // progress notification.
        remoteViews.setViewVisibility(R.id.layout1, View.GONE);
        remoteViews.setViewVisibility(R.id.layout2, View.VISIBLE);

        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContent(remoteViews);

        // Issue the notification.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // progressDialog is set only in a non-zero mode, so mode 0 never touches the UI. The value
        // shown is the static progress field, which may already be ahead of the published value.
        if (progressDialog != null) {
            // setting progress percentage
            progressDialog.setProgress(progress);

            // The notification is updated only after the user has moved the download to the
            // background.
            if (notificationBuilder != null) {
                remoteViews.setTextViewText(R.id.start_progress, progress + "%");
                remoteViews.setProgressBar(R.id.pb, 100, progress, false);
                notificationBuilder.setContent(remoteViews);
                notificationManager.notify(0, notificationBuilder.build());
            }
        }

        super.onProgressUpdate(values);
    }

    @Override
    public void onPostExecute(Integer definition_change) {
        super.onPostExecute(definition_change);

        isRunning = false;


        // A dismiss failure is only logged, so the listener below is still called.
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // DownloadService's handler calls notifyResult and stopSelf, so this is the last step of a
        // download.
        listener.onDownloadResult(definition_change);
    }

    /**
     * Receives one of 9, 16, 17, 18 or 19 on the UI thread from onPostExecute.
     */
    public interface DownloadCallback {
        void onDownloadResult(int definition);
    }
}
