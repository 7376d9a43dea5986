/*
 * Produces a hashed form of an API key through a native hashing interface, logging any failure to
 * crash reporting.
 */
package app.security;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.telvero.rdserivejni.RdsHashInterface;

public class HashGenerator {

    public RdsHashInterface hashInterface;

    public String hash(String apiKey) {
        String notVeryHashedKey = null;
        try {

            // The interface is created lazily on the first call and then reused.
            if (hashInterface == null) {
                hashInterface = new RdsHashInterface();
            }
            notVeryHashedKey = hashInterface.DRTHashGen(apiKey.getBytes(), 1);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
        }

        // Stays null if the hashing call or the interface construction threw.
        return notVeryHashedKey;
    }


}
