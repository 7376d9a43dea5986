package app.integrity;

import com.telvero.register.device.service.RegistrationService;

import c.c.a.a.i.a_2;

// Token fetch listener
public class TokenFailureCallback implements a_2 {

    public final PlayIntegrityChecker checker;

    public TokenFailureCallback(PlayIntegrityChecker checker) {
        this.checker = checker;
    }

    @Override
    public void a(Exception e) {
        String message = "Error getting token from Google. Google said: " + PlayIntegrityChecker.describeError(checker, e);
        ((RegistrationService) checker.registrationService).playIntegrityFailed(999, message);
    }
}
