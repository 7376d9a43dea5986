/*
 * Verifies a Play Integrity token on a background thread and reports the verdict to a registration
 * service. TokenDecodeTask sends the token to the Play Integrity decode endpoint and extracts the
 * deviceIntegrity and requestDetails sections. handleResult then checks the error flag, then
 * whether requestDetails contains the expected nonce, then the device verdict labels. The static
 * nonce and requestDetails fields are shared state: requestDetails is written by the decode step
 * and read by handleResult. describeError turns a numeric error prefix in an exception message
 * into a named error for callers such as TokenFailureCallback.
 */
package app.integrity;

import android.content.Context;

import app.tasks.BackgroundTask;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.playintegrity.v1.PlayIntegrity;
import com.google.api.services.playintegrity.v1.PlayIntegrityRequestInitializer;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse;
import com.telvero.register.device.service.RegistrationService;

import java.util.Objects;

import org.json.JSONObject;

public class PlayIntegrityChecker {
    public String logTag = "GPlayIntegrity";
    /**
     * Expected nonce; handleResult fails with code 35 when requestDetails does not contain it.
     */
    public static String nonce = "";
    public Context context;
    public RegistrationCallback registrationService;
    /**
     * Written by doInBackground only when the decode succeeds, so handleResult may see a value
     * left over from an earlier run.
     */
    public static String requestDetails = "";

    public interface RegistrationCallback {

    }

    public PlayIntegrityChecker(Context context, RegistrationCallback registrationService) {
        this.context = context;
        this.registrationService = registrationService;
    }

    /**
     * An inner class, so it is created through a checker instance and reads that checker's context
     * and registrationService.
     */
    public class TokenDecodeTask extends BackgroundTask {
        /**
         * Errors and verdicts both come back as a String, so this flag is what tells handleResult
         * which one it got.
         */
        public boolean hasError = false;

        @Override
        public Object doInBackground(Object o) {
            String token = (String) o;
            try {
                DecodeIntegrityTokenRequest decodeRequest = new DecodeIntegrityTokenRequest();
                decodeRequest.setIntegrityToken(token);

                // Credentials are loaded from a bundled asset on each decode. A missing or
                // unreadable asset throws, and the catch below turns that into an empty result.
                GoogleCredentials credentials = GoogleCredentials.fromStream(Objects.requireNonNull(context.getAssets().open("integra-rd-service-9ffad3f97a6a.json")));
                HttpCredentialsAdapter requestInitializer = new HttpCredentialsAdapter(credentials);

                NetHttpTransport httpTransport = new NetHttpTransport();
                JacksonFactory jacksonFactory = new JacksonFactory();

                PlayIntegrityRequestInitializer initializer = new PlayIntegrityRequestInitializer();
                PlayIntegrity playIntegrity = new PlayIntegrity.Builder(httpTransport, jacksonFactory, requestInitializer)
                        .setApplicationName("Sample Device Service")
                        .setGoogleClientRequestInitializer(initializer)
                        .build();

                DecodeIntegrityTokenResponse decodeResponse = playIntegrity.v1().decodeIntegrityToken("com.example.dallavan", decodeRequest).execute();
                // the licensing verdict is evaluated but not acted on
                decodeResponse.getTokenPayloadExternal()
                        .getAccountDetails()
                        .getAppLicensingVerdict().equalsIgnoreCase("LICENSED");

                // The response is parsed again as JSON so that sections can be read by key name.
                JSONObject jsonObject = new JSONObject(decodeResponse.toString());

                if (!jsonObject.has("error")) {
                    // Without deviceIntegrity there is no verdict to check, so this case is
                    // reported as an error.
                    if (jsonObject.getJSONObject("tokenPayloadExternal").has("deviceIntegrity")) {
                        // Saved before returning so handleResult can check the nonce against it.
                        requestDetails = jsonObject
                                .getJSONObject("tokenPayloadExternal")
                                .getJSONObject("requestDetails")
                                .toString();
                        return jsonObject
                                .getJSONObject("tokenPayloadExternal")
                                .getJSONObject("deviceIntegrity")
                                .toString();
                    } else {
                        hasError = true;
                        return "Api request error: Response does not contain deviceIntegrity";
                    }
                } else {
                    hasError = true;
                    return "Api request error: " + jsonObject.getString("error");
                }
            } catch (Exception e) {
                // any failure yields an empty result
            }
            // Reached only after an exception. The empty string has no verdict labels, so
            // handleResult routes it to failure code 34 or 35.
            return "";
        }

        @Override
        public void onPostExecute(Object result) {
            handleResult((String) result);
        }

        @Override
        public void onError(Exception e) {
            // Setting the flag first makes handleResult report code 34 with the exception text,
            // skipping the nonce and verdict checks.
            hasError = true;
            handleResult("Api request error: " + e.getMessage());
        }

        /**
         * Checks run in order: error flag gives code 34, a missing nonce gives code 35, and then
         * substring tests on the verdict set the two flags for handleIntegrityResult. For example,
         * a deviceIntegrity JSON listing only MEETS_DEVICE_INTEGRITY leads to
         * handleIntegrityResult(true, false). If neither label is present, the result is code 34.
         */
        public void handleResult(String s) {
            if (hasError) {
                ((RegistrationService) registrationService).playIntegrityFailed(34, s);
                // are there any issues with the API call?
            } else if (!requestDetails.contains(nonce)) {
                ((RegistrationService) registrationService).playIntegrityFailed(35, s);
                // is the request meant for you?
            } else if (s.contains("MEETS_DEVICE_INTEGRITY") && s.contains("MEETS_BASIC_INTEGRITY")) {
                // is the device good?
                ((RegistrationService) registrationService).handleIntegrityResult(true, true);
            } else if (s.contains("MEETS_DEVICE_INTEGRITY") && !s.contains("MEETS_BASIC_INTEGRITY")) {
                // is the device good?
                ((RegistrationService) registrationService).handleIntegrityResult(true, false);
            } else if (!s.contains("MEETS_DEVICE_INTEGRITY") && s.contains("MEETS_BASIC_INTEGRITY")) {
                // is the device good?
                ((RegistrationService) registrationService).handleIntegrityResult(false, true);
            } else {
                ((RegistrationService) registrationService).playIntegrityFailed(34, s);
            }
        }
    }

    /**
     * The checker argument is not read. The result depends only on the exception message.
     */
    public static String describeError(PlayIntegrityChecker playIntegrityChecker, Exception e) {
        String message = e.getMessage();
        String errorType = "Unknown Error";
        if (message != null) {
            // Newlines are removed first so that ":(.*)" strips everything from the first colon
            // onward. For example, "-3: Network error" becomes "-3" and maps to NETWORK_ERROR. A
            // prefix that is not an integer makes parseInt throw NumberFormatException. Codes not
            // listed keep "Unknown Error".
            int errorCode = Integer.parseInt(message.replaceAll("\n", "").replaceAll(":(.*)", ""));
            switch (errorCode) {
                case 0:
                    errorType = "NO_ERROR";
                    break;
                case -1:
                    errorType = "API_NOT_AVAILABLE";
                    break;
                case -2:
                    errorType = "PLAY_STORE_NOT_FOUND";
                    break;
                case -3:
                    errorType = "NETWORK_ERROR";
                    break;
                case -4:
                    errorType = "PLAY_STORE_ACCOUNT_NOT_FOUND";
                    break;
                case -5:
                    errorType = "APP_NOT_INSTALLED";
                    break;
                case -6:
                    errorType = "PLAY_SERVICES_NOT_FOUND";
                    break;
                case -7:
                    errorType = "APP_UID_MISMATCH";
                    break;
                case -8:
                    errorType = "TOO_MANY_REQUESTS";
                    break;
                case -9:
                    errorType = "CANNOT_BIND_TO_SERVICE";
                    break;
                case -10:
                    errorType = "NONCE_TOO_SHORT";
                    break;
                case -11:
                    errorType = "NONCE_TOO_LONG";
                    break;
                case -12:
                    errorType = "GOOGLE_SERVER_UNAVAILABLE";
                    break;
                case -13:
                    errorType = "NONCE_IS_NOT_BASE64";
                    break;
                case -100:
                    errorType = "INTERNAL_ERROR";
                    break;
            }
        }
        return errorType;
    }
}
