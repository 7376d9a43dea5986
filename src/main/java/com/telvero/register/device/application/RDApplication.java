/*
 * Installs a process-wide handler for uncaught exceptions. The handler resets two stored
 * preferences, stops RegistrationService if it is running, prints the stack trace and exits the
 * process.
 */
package com.telvero.register.device.application;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import app.ui.DallaVanHelper;

import com.telvero.register.device.service.RegistrationService;

public class RDApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Replaces the default handler, so the system crash dialog and any handler set earlier no
        // longer run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleCrash(throwable);
            }
        });
    }

    public void handleCrash(final Throwable ex) {
        SharedPreferences settings = getSharedPreferences("Integra_RD", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("USING_ANOTHER_APP", false);
        // commit() writes synchronously, so both values are stored before System.exit runs below.
        editor.commit();

        editor.putString("SOFTWARE_UPDATE", "");
        editor.commit();

        if (DallaVanHelper.isServiceRunning(RDApplication.this, "com.telvero.register.device.service.RegistrationService")) {
            stopService(new Intent(RDApplication.this, RegistrationService.class));
        }

        ex.printStackTrace();

        // Ends the process at once with status 1; the throwable is not thrown again.
        System.exit(1);
    }

}
