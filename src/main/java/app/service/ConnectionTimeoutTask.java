/*
 * Runs when a connection timeout expires: it marks the service active, cancels the pending timeout
 * callback, reports code 34 with the connection-failed message, and stops the service.
 */
package app.service;

import app.ui.DallaVanHelper;

import com.telvero.register.device.service.RegistrationService;
import com.telvero.registered.device.R;

public class ConnectionTimeoutTask implements Runnable {
    public final RegistrationService service;

    public ConnectionTimeoutTask(RegistrationService service){
        this.service = service;
    }
    @Override
    public void run() {
        service.active = true;
        // Removing the callback prevents the timeout from firing again after the service has
        // already been told to stop.
        service.handler.removeCallbacks(service.timeoutRunnable);
        DallaVanHelper.sendStatusWithError(34, service.getString(R.string.internet_connection_failed), service);
        service.stopSelf();
    }
}
