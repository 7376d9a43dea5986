/*
 * Handles a failed integrity-token request by reporting code 999 to the checker's registration
 * service, with the failure named by describeError.
 */
package app.integrity;

import com.telvero.register.device.service.RegistrationService;

import com.google.android.gms.tasks.OnFailureListener;

// Token fetch listener
public class TokenFailureCallback implements OnFailureListener {

    public final PlayIntegrityChecker checker;

    public TokenFailureCallback(PlayIntegrityChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onFailure(Exception e) {
        String message = "Error getting token from Google. Google said: " + PlayIntegrityChecker.describeError(checker, e);
        ((RegistrationService) checker.registrationService).playIntegrityFailed(999, message);
    }
}
