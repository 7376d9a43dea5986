package app.ui;

import android.text.TextUtils;
import android.util.Base64;

import org.simpleframework.xml.core.Persister;

/**
 * Reads a PostAuth XML request and acts on its first two custom options. It records the outcome in
 * DallaVanConfig, and keeps the parsed object in postAuth for callers.
 */
public class PostAuthParser {

    public PostAuth postAuth;

    /**
     * Returns 0 on success and 101 on any failure. A missing CustOpts, fewer than two Params or
     * any parse error throws inside the try and ends in 101. The first Param's value selects the
     * target: PRINTER stores the second value, Base64-decoded with default flags, as printer data.
     * MCU marks the MCU connected and may set the battery or firmware request flag. Other values
     * still return 0 without changing anything.
     */
    public int parseAuthResponse(String postAuthRequestXML){
        Persister simple = new Persister();
        try {
            postAuth = simple.read(PostAuth.class, postAuthRequestXML, false);

            // Both names and both values must be non-empty. Only the first two Params are
            // examined, and any further Params are ignored.
            if(TextUtils.isEmpty(postAuth.custOpts.params.get(0).name) || TextUtils.isEmpty(postAuth.custOpts.params.get(1).name) || TextUtils.isEmpty(postAuth.custOpts.params.get(0).value) || TextUtils.isEmpty(postAuth.custOpts.params.get(1).value)){
                return 101;
            }

            if("PRINTER".equals(postAuth.custOpts.params.get(0).value)){
                byte[] pBuff = Base64.decode(postAuth.custOpts.params.get(1).value, 0);
                DallaVanConfig.printerData = pBuff;
                DallaVanConfig.printerConnected = true;
            }else if("MCU".equals(postAuth.custOpts.params.get(0).value)){
                DallaVanConfig.mcuConnected = true;
            }

            // Repeats the MCU test so the second value can be matched against the two known
            // commands. Any other command leaves both request flags untouched.
            if("MCU".equals(postAuth.custOpts.params.get(0).value)){
                if("GET_BATTERYSTATUS".equals(postAuth.custOpts.params.get(1).value)){
                    DallaVanConfig.batteryStatusRequested = true;
                }else if("GET_FIRMWAREVERSION".equals(postAuth.custOpts.params.get(1).value)){
                    DallaVanConfig.firmwareVersionRequested = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 101;
        }
        return 0;
    }
}
