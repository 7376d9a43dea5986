/*
 * Downloads an APK to DallaVanHelper.buildApkPath() with a DownloadFile task in mode 1 and reports
 * the outcome through DallaVanHelper.sendStatusCode. onStartCommand creates the task once, from
 * the "url" extra, and runs it on the thread pool unless it is already running. DownloadFile then
 * calls onDownloadResult. For a finished download, that method checks the file's SHA-256 against
 * the configured checksum before reporting success. It then tells the task whether the download
 * succeeded, so the task can update its notification, and stops the service.
 */
package com.telvero.register.device.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import app.ui.RdUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.telvero.register.device.utilis.DownloadFile;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class DownloadService extends Service implements DownloadFile.DownloadCallback {

    public DownloadFile downloadFile;
    public String url;

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            url = intent.getStringExtra("url");
            boolean isCaptureAction = intent.getBooleanExtra("isCaptureAction", false);
            // The task is built only on the first start and reused afterwards. A different url in
            // a later intent is stored in the field but is not downloaded.
            if (downloadFile == null) {
                // A missing or empty url reports 19 and creates no task, so nothing runs.
                if (TextUtils.isEmpty(url)) {
                    DallaVanHelper.sendStatusCode(19, getApplicationContext());
                } else {
                    downloadFile = new DownloadFile(getApplicationContext(), this, DallaVanHelper.buildApkPath(), url, 1);
                }
            }
            // DownloadFile sets isRunning in doInBackground and clears it in onPostExecute, so a
            // start that arrives during a download does not execute the task again.
            if (downloadFile != null && !downloadFile.isRunning) {
                downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();


            // A sticky restart delivers a null intent, so the NullPointerException from
            // getStringExtra ends up here. The stack trace goes to Firebase crash logging and the
            // service stops.
            FirebaseCrash.log(Log.getStackTraceString(e));

            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownloadResult(int statusCode) {
        // In mode 1, DownloadFile returns 18 on success, 19 on failure and 9 when there is no
        // network.
        if (statusCode == 18) {
            String path = DallaVanHelper.buildApkPath();
            boolean isZipMatch = false;
            String saved_md5 = DallaVanConfig.updateFileChecksum;
            try {
                String calculated_md5 = RdUtils.md5Hex(new FileInputStream(path));
                byte[] bytes = RdUtils.readFileBytes(path);
                // Only the SHA-256 of the whole file is compared, case-insensitively, with
                // DallaVanConfig.updateFileChecksum. Any read or digest exception counts as a
                // mismatch.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                bytes = digest.digest(bytes);
                String shaCheckSum = RdUtils.toHexString(bytes);
                if (shaCheckSum.equalsIgnoreCase(saved_md5)) {
                    isZipMatch = true;
                }
            } catch (Exception e) {
                isZipMatch = false;
                e.printStackTrace();
            }

            // A mismatch reports -3 instead of 18 and marks the download as failed.
            if (!isZipMatch) {
                DallaVanHelper.showToast(getApplicationContext(), "APK File corrupted.");
                DallaVanHelper.sendStatusCode(-3, getApplicationContext());
                downloadFile.notifyResult(false);

            } else {
                DallaVanHelper.sendStatusCode(statusCode, getApplicationContext());
                downloadFile.notifyResult(true);
            }

        } else if (statusCode == 19) {
            // A download failure of 19 is passed on to listeners as -2.
            DallaVanHelper.sendStatusCode(-2, getApplicationContext());
            DallaVanHelper.showToast(getApplicationContext(), "APK download failed");
            downloadFile.notifyResult(false);
        } else if (statusCode == 9) {
            DallaVanHelper.sendStatusCode(9, getApplicationContext());
            downloadFile.notifyResult(false);
        }

        // stopSelf runs for every result code, including codes not handled above.
        stopSelf();
    }

}
